/*
 * Collects the current password and a new one typed twice, then hands both back to the caller.
 * Done checks the fields, and when they pass it returns "old_password" and "new_password" with
 * RESULT_OK and finishes; nothing here checks the current password against any store. Cancel
 * finishes with no result, and the back key does nothing, so these two buttons are the only way
 * out. Analytics calls follow the activity lifecycle.
 */
package com.evtenor.telvetec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telvetec.utils.InterfaceUtils;

import io.segment.android.Analytics;

public class ChangePasswordActivity extends SherlockFragmentActivity {

	private EditText currentPasswordEdit;
	private EditText newPasswordEdit;
	private EditText repeatPasswordEdit;
	/**
	 * Holds this activity so the listener can pass it as the Toast context.
	 */
	private Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.onCreate(this);
		activity = this;

		/* Load elements */
		setContentView(R.layout.st_changepassword);
		currentPasswordEdit = (EditText) findViewById(R.id.currentpassword_edittext);
		newPasswordEdit = (EditText) findViewById(R.id.newpassword_edittext);
		repeatPasswordEdit = (EditText) findViewById(R.id.repeatpassword_edittext);

		/* Format */
		InterfaceUtils.setRobotoLight(getAssets(), currentPasswordEdit);
		InterfaceUtils.setRobotoLight(getAssets(), newPasswordEdit);
		InterfaceUtils.setRobotoLight(getAssets(), repeatPasswordEdit);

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
				String oldPassword = currentPasswordEdit.getText().toString();
				String newPassword = newPasswordEdit.getText().toString();
				String newRepeatPassword = repeatPasswordEdit.getText().toString();

				// An empty current password makes Done do nothing, with no message. Otherwise the
				// new password must be non-empty and match the repeat exactly, case included, so
				// "Abc1" and "abc1" show the mismatch toast.
				if (!currentPasswordEdit.getText().toString().equalsIgnoreCase(""))
					if (!newPassword.equalsIgnoreCase("") && newPassword.compareTo(newRepeatPassword) == 0) {
						Intent returnIntent = new Intent();
						returnIntent.putExtra("old_password", oldPassword);
						returnIntent.putExtra("new_password", newPassword);
						setResult(RESULT_OK, returnIntent);

						// The keyboard is hidden before finishing so it does not remain on the
						// calling screen.
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
						finish();
					} else {
						Toast.makeText(activity, getResources().getString(R.string.error_different_passwords), Toast.LENGTH_SHORT).show();
					}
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
		// The title and home icon are switched off so only the custom Done and Cancel view fills
		// the bar.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_SHOW_HOME);

		actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
	}

	protected void onStart() {
		super.onStart();
		Analytics.activityStart(this);
	}
	
	protected void onStop() {
		super.onStop();
		Analytics.activityStop(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.screen("Change Password");
	}
	
	/**
	 * The empty override keeps the back key from closing the screen.
	 */
	@Override
	public void onBackPressed()
	{
	    // Do nothing
	}
}
