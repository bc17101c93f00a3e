/*
 * Shows one picture full screen with gesture zoom, loading the full-size picture URL for the
 * "imageId" extra.
 */
package com.evtenor.telvetec;

import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockActivity;
import com.telvetec.api.Api;
import com.telvetec.thirdPartyUtils.ImageLoader;
import com.polites.android.GestureImageView;

import io.segment.android.Analytics;

public class FullImageActivity extends SherlockActivity {

	private GestureImageView fullImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Analytics.onCreate(this);

		/* Load arguments */
		String imageId = getIntent().getStringExtra("imageId");
		setContentView(R.layout.w_full_image);
		getSupportActionBar().hide();

		/* Load elements */
		fullImage = (GestureImageView) findViewById(R.id.fullview_image);

		// With no "imageId" the activity finishes at once, so a caller must always pass one.
		if (imageId != null) {
			// Size 0 is passed to the URL builder for this full view, where the cards pass
			// InterfaceUtils.LARGE.
			new ImageLoader(this).DisplayFullImage(Api.getTelvetecPictureURL(imageId, 0), fullImage, R.color.alpha);
			Log.d("TELVETEC", "Load image: " + imageId);
		} else {
			finish();
		}

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	protected void onStart() {
		super.onStart();
		Analytics.activityStart(this);
	}

	protected void onStop() {
		super.onStop();
		Analytics.activityStop(this);
	}
}
