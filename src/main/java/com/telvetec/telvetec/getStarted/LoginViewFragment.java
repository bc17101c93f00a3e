/*
 * One screen serves both email login and email registration and also offers Facebook and Twitter
 * sign-in. showAsLogin and showAsRegister switch between the two modes. The mode is not kept in a
 * field: the title text is compared with the R.string.register string, so the click handler,
 * onStart and onStop read it from whatever showAsRegister or showAsLogin last wrote. Every sign-in
 * path stores a ProgressDialog in activity.dialog before calling the matching MainActivity method.
 */
package com.telvetec.telvetec.getStarted;

import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.telvetec.utils.InterfaceUtils;
import com.telvetec.utils.ValidationUtils;
import com.flurry.android.FlurryAgent;
import com.evtenor.telvetec.MainActivity;
import com.evtenor.telvetec.R;

import io.segment.android.Analytics;

public class LoginViewFragment extends SherlockFragment {
	
	private Button facebookButton;
	private Button twitterButton;
	private Button loginButton;
	
	private TextView titleText;
	private TextView socialText;
	private TextView emailText;
	private TextView orText;
	private TextView getPasswordText;
	private EditText emailTextEdit;
	private EditText passwordTextEdit;
	
	private View forgotPasswordView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		final MainActivity activity = ((MainActivity)this.getActivity());
		
		View loginView = inflater.inflate(R.layout.e_login, null);
		
		facebookButton = (Button)loginView.findViewById(R.id.facebooklogin_button);
		twitterButton = (Button)loginView.findViewById(R.id.twitterlogin_button);
		loginButton = (Button)loginView.findViewById(R.id.login_button);
		titleText = (TextView)loginView.findViewById(R.id.login_text);
		socialText = (TextView)loginView.findViewById(R.id.bysocial_text);
		emailText = (TextView)loginView.findViewById(R.id.byemail_text);
		orText = (TextView)loginView.findViewById(R.id.or_text);
		getPasswordText = (TextView)loginView.findViewById(R.id.getpass_text);
		emailTextEdit = (EditText)loginView.findViewById(R.id.email_edittext);
		passwordTextEdit = (EditText)loginView.findViewById(R.id.password_edittext);
		
		forgotPasswordView = loginView.findViewById(R.id.forgotpassword_layout);
		
		final String message = activity.getResources().getString(R.string.logging);
		
		facebookButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v){
				Log.d("TELVETEC", "Login with facebook");
				// The dialog is kept in activity.dialog, where the activity can reach it to
				// dismiss it after the login attempt.
				activity.dialog = ProgressDialog.show(activity, "", message);
				activity.loginFacebook();
			}
		});
		
		twitterButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v){
				Log.d("TELVETEC", "Login with twitter");
				activity.dialog = ProgressDialog.show(activity, "", message);
				activity.loginTwitter();
			}
		});
		
		loginButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v){
				// Register mode calls register() with no arguments, while login mode passes email
				// and password. The password field is hidden in register mode.
				if (titleText.getText().toString().equalsIgnoreCase(activity.getResources().getString(R.string.register))) {
					Log.d("TELVETEC", "Register with email");
					FlurryAgent.logEvent("Init - Register with Email");
					activity.dialog = ProgressDialog.show(activity, "", message);
					activity.hideSoftKeyboard(emailTextEdit);
					activity.register();
				} else {
					Log.d("TELVETEC", "Login with email");
					FlurryAgent.logEvent("Init - Login with Email");
					activity.dialog = ProgressDialog.show(activity, "", message);
					activity.hideSoftKeyboard(passwordTextEdit);
					activity.login(emailTextEdit.getText().toString(), passwordTextEdit.getText().toString());
				}
			}
		});
		
		getPasswordText.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
				// Switches the activity to its FORGOT state and records the screen with Segment
				// Analytics.
				activity.changeToState(activity.FORGOT);
				Analytics.screen("Recover Password");
			}
		});
		
		AssetManager assetsManager = activity.getAssets();
		InterfaceUtils.setRobotoRegular(assetsManager, titleText);
		InterfaceUtils.setRobotoLight(assetsManager, orText);
		InterfaceUtils.setRobotoLight(assetsManager, socialText);
		InterfaceUtils.setRobotoLight(assetsManager, emailText);
		
		return loginView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// onResume runs after onCreateView, so titleText ends up in Roboto Light rather than the
		// Regular face set there.
		Typeface type = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Light.ttf");  
		titleText.setTypeface(type);
		socialText.setTypeface(type);
		emailText.setTypeface(type);
		orText.setTypeface(type);
	}
	
	@Override
	public void onStart(){
		super.onStart();

		if (titleText.getText().toString().equalsIgnoreCase(getActivity().getResources().getString(R.string.register))) {
			// The timed event stays open until onStop ends the event with the same name.
			FlurryAgent.logEvent("Init - Register", null, true);
		} else {
			FlurryAgent.logEvent("Init - Login", null, true);
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
		
		// The name is derived from the title again, so this ends the event opened in onStart only
		// if the mode did not change in between.
		if (titleText.getText().toString().equalsIgnoreCase(getActivity().getResources().getString(R.string.register))) {
			FlurryAgent.endTimedEvent("Init - Register");
		} else {
			FlurryAgent.endTimedEvent("Init - Login");
		}
	}
	
	public String getEmail() {
		return emailTextEdit.getText().toString();
	}
	
	/**
	 * Needs the view to exist and the fragment to be attached, since the text fields and
	 * getActivity() are used. Showing the password field and the forgot-password link brings the
	 * screen back from register mode.
	 */
	public void showAsLogin() {
		titleText.setText(getActivity().getResources().getString(R.string.access));
		loginButton.setText(getActivity().getResources().getString(R.string.login));

		forgotPasswordView.setVisibility(View.VISIBLE);
		passwordTextEdit.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the password field and forgot-password link, and setting the title to the register
	 * string is what the other methods read as register mode.
	 */
	public void showAsRegister() {
		titleText.setText(getActivity().getResources().getString(R.string.register));
		loginButton.setText(getActivity().getResources().getString(R.string.register));

		forgotPasswordView.setVisibility(View.GONE);
		passwordTextEdit.setVisibility(View.GONE);
	}
	
	/**
	 * True only when ValidationUtils accepts the email and the password has at least 3 characters;
	 * for example "ab" fails and "abc" passes.
	 */
	public boolean isValidLoginData(String email, String password) {
		boolean isValid = false;
		
		// check email and password are valid.
		if (ValidationUtils.isValidEmail(email) && isValidPassword(password)) {
			isValid = true;
		}
		
		return isValid;
	}

	/**
	 * password must not be null, since length() is called on it.
	 */
	public boolean isValidPassword(String password) {
		boolean isValid = false;

		if( password.length() >= 3 ) {
			isValid = true;
		}

		return isValid;
	}
}
