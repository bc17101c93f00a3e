/*
 * Edits a description handed in by the caller and returns it. The text field starts with the
 * "description" extra; Done sends the edited text back under the same key with RESULT_OK and
 * finishes, while Cancel finishes without setting a result, so the caller receives
 * RESULT_CANCELED. The back key is ignored, so only these two action-bar buttons close the screen.
 * Analytics calls follow onCreate, onStart, onResume and onStop.
 */
package com.evtenor.telvetec;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telvetec.utils.InterfaceUtils;

import io.segment.android.Analytics;

public class ChangeDescriptionActivity extends SherlockFragmentActivity {

	private EditText descriptionEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.onCreate(this);

		/* Load elements */
		setContentView(R.layout.st_changedescription);
		descriptionEditText = (EditText) findViewById(R.id.description_edittext);

		/* Load data */
		Bundle b = getIntent().getExtras();
		// The launching intent must carry extras, since getExtras is read without a null check.
		descriptionEditText.setText(b.getString("description"));

		/* Configure interface */
		LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.a_actionbar_custom_view_done_cancel, null);

		TextView saveText = (TextView) v.findViewById(R.id.save_text);
		TextView cancelText = (TextView) v.findViewById(R.id.cancel_text);

		InterfaceUtils.setRobotoMedium(getAssets(), saveText);
		InterfaceUtils.setRobotoMedium(getAssets(), cancelText);

		/* Step 1: Class var and OnClickListeners */
		// Actionbar click listener for "Done"
		v.findViewById(R.id.actionbar_done).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("description", descriptionEditText.getText().toString());
					setResult(RESULT_OK, returnIntent);
					// The soft keyboard is hidden before finishing so it does not stay open over
					// the previous screen.
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					finish();
			}
		});

		// Actionbar click listener for "Cancel"
		v.findViewById(R.id.actionbar_cancel).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				finish();
			}
		});

		/* Step 2: Fill and connect an ActionBar view */
		ActionBar actionBar = getSupportActionBar();
		// The mask turns on the custom view and turns off the title and home icon, so the bar
		// shows only the Done and Cancel view.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_SHOW_HOME);

		actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
	}
	
	@Override
	public void onBackPressed()
	{
	    // Do nothing
	}
	
	protected void onStart() {
		super.onStart();
		Analytics.activityStart(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.screen("Change Description");
	}
	
	protected void onStop() {
		super.onStop();
		Analytics.activityStop(this);
	}
}
