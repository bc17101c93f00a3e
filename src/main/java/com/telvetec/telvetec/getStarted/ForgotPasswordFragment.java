/*
 * Shows the password-recovery form: an email field, a send button and a progress bar shown while
 * recovery runs. The button looks yellow while the text is a valid address and grey otherwise. A
 * click with a valid email hides the keyboard, shows the bar, logs an analytics event and hands
 * the address to MainActivity.recoverPassword. The host activity calls stopProgressBar when
 * recovery ends.
 */
package com.telvetec.telvetec.getStarted;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.telvetec.utils.ValidationUtils;
import com.flurry.android.FlurryAgent;
import com.evtenor.telvetec.MainActivity;
import com.evtenor.telvetec.R;

public class ForgotPasswordFragment extends SherlockFragment {
	
	private TextView titleText;
	private TextView subtitleText;
	private TextView checkText;
	private Button sendButton;
	private EditText emailEdit;
	private ProgressBar retreivingProgress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("TELVETEC", "RegisterToQueueFragment - onCreateView");
		
		// The host must be a MainActivity, or this cast throws.
		final MainActivity activity = ((MainActivity)this.getActivity());
		
		View forgotPasswordView = inflater.inflate(R.layout.e_forgotpassword_view, null);
		titleText = (TextView)forgotPasswordView.findViewById(R.id.forgottitle_text);
		subtitleText = (TextView)forgotPasswordView.findViewById(R.id.forgotsubtitle_text);
		checkText = (TextView)forgotPasswordView.findViewById(R.id.check_text);
		sendButton = (Button)forgotPasswordView.findViewById(R.id.send_button);
		emailEdit = (EditText)forgotPasswordView.findViewById(R.id.forgotemail_edit);
		retreivingProgress = (ProgressBar)forgotPasswordView.findViewById(R.id.forgotpass_activity);
				
		/**
		 * Send button click listener.
		 */	
		sendButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Check if the email is valid.
				if (ValidationUtils.isValidEmail(emailEdit.getText().toString())) {
					
					// Hide the keyboard.
					activity.hideSoftKeyboard(emailEdit);
					retreivingProgress.setVisibility(View.VISIBLE);
					
					FlurryAgent.logEvent("Init - Recover Password");
					activity.recoverPassword(emailEdit.getText().toString());
				}
			}
		});
		
		emailEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			// Runs after every edit and only changes the button's look; the click handler repeats
			// the email check.
			public void afterTextChanged(Editable s) {
				String email = s.toString();
				if (ValidationUtils.isValidEmail(email)) {
					// Show the send button as enabled.
					sendButton.setBackgroundResource(R.drawable.yellow_button);
					sendButton.setTextColor(activity.getResources().getColor(R.color.brown_titles));
				} else {
					// Show the send button as disabled.
					sendButton.setBackgroundResource(R.color.gray);
					sendButton.setTextColor(activity.getResources().getColor(R.color.white));
				}
			}
		});
		
		/**
		 * Set custom fonts.
		 */
		Typeface type = Typeface.createFromAsset(activity.getAssets(),"fonts/Roboto-Light.ttf");  
		titleText.setTypeface(type);
		subtitleText.setTypeface(type);
		checkText.setTypeface(type);
		
		return forgotPasswordView;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Hides a bar left visible by an earlier send when the fragment comes back.
		retreivingProgress.setVisibility(View.GONE);
	}
	
	/**
	 * onCreateView must have run first, or retreivingProgress is still null.
	 */
	public void stopProgressBar() {
		retreivingProgress.setVisibility(View.GONE);
	}
}
