/*
 * Shows one user's profile by putting a UserProfileFragment into R.id.userprofile_layout and
 * passing it the nick to load as its "userNick" argument. The nick comes from the
 * "selectedUserNick" extra, or from the "name" query parameter when the activity was opened with a
 * data URI. Analytics calls mark creation, start, stop and each resume as the "User" screen. The
 * home button goes back to TabBarActivity. A REPLIES result with RESULT_OK removes the returned
 * post from the fragment's wall, so fragment must already be set by onCreate before a result
 * arrives.
 */
package com.evtenor.telvetec;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import io.segment.android.Analytics;

public class UserProfileActivity extends SherlockFragmentActivity{

	// Intent request codes
	public static final int REPLIES = 3;
	/**
	 * Needed by onActivityResult to reach the wall adapter; taken from the restored fragment
	 * manager or created fresh in onCreate.
	 */
	private UserProfileFragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.onCreate(this); 
		setContentView(R.layout.u_user_profile);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// A recreated activity keeps the profile fragment restored from its saved state.
		if (savedInstanceState != null) {
			fragment = (UserProfileFragment) fragmentManager.findFragmentById(R.id.userprofile_layout);
			return;
		}
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		String userNick = getIntent().getStringExtra("selectedUserNick");
		Uri data = getIntent().getData();
		// A data URI wins over the extra: a URI ending in ?name=abc gives "abc" even when
		// "selectedUserNick" is also set.
		if (data != null){
			userNick = data.getQueryParameter("name");
		}
		fragment = new UserProfileFragment();

		// The nick can still be null here when there is no extra and no URI; the fragment then
		// uses the nick stored in preferences.
		Bundle args = new Bundle();
		args.putString("userNick", userNick);
		fragment.setArguments(args);

		fragmentTransaction.add(R.id.userprofile_layout, fragment);
		fragmentTransaction.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu depends only on the launching extra, so a profile opened from a URI or with no
		// nick gets the activity_main menu.
		if(getIntent().getStringExtra("selectedUserNick") != null){
			getSupportMenuInflater().inflate(R.menu.user_menu, menu);
		}
		else{
			getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()){
		case android.R.id.home:
			// CLEAR_TOP makes an existing TabBarActivity in the task the top activity again and
			// drops the ones above it; finish also removes this activity.
			Intent parentActivityIntent = new Intent(this, TabBarActivity.class);
			parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(parentActivityIntent);
			finish();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.activityStart(this);   
	}
	@Override
	protected void onStop() {
		super.onStop();
		Analytics.activityStop(this);   
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.screen("User"); 

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REPLIES:

			if (resultCode == Activity.RESULT_OK) {
				// Removes the post named by the returning activity's "post_id" extra from the wall
				// the fragment's adapter shows.
				fragment.adapter.removePostFromWall(data.getStringExtra("post_id"));
			}
			break;
		}
	}

}
