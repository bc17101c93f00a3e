/*
 * Shows the first screen's login and register buttons, or a progress bar in their place. Both
 * buttons put the shared activity.login fragment into the matching mode before switching the
 * activity to its LOGIN state. The login button does so only while loginEnabled is true; otherwise
 * it just relabels itself with the login_disabled text.
 */
package com.telvetec.telvetec.getStarted;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.evtenor.telvetec.MainActivity;
import com.evtenor.telvetec.R;

import io.segment.android.Analytics;

public class MainViewFragment extends SherlockFragment {
	
	private View mainOptionsView;
	private View mainProgressBarView;
	
	/**
	 * Public and set from outside; it defaults to false, so until something sets it the login
	 * button only shows the disabled label.
	 */
	public boolean loginEnabled;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		final MainActivity activity = ((MainActivity)this.getActivity());
		
		View mainLoginView = inflater.inflate(R.layout.e_main_view, null);
		
		mainOptionsView = mainLoginView.findViewById(R.id.mainoptions_layout);
		mainProgressBarView = mainLoginView.findViewById(R.id.progressbar_layout);
		
		Button loginButton = (Button)mainLoginView.findViewById(R.id.login_button);
		Button registerButton = (Button)mainLoginView.findViewById(R.id.register_button);
		
		loginButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v){
				if (loginEnabled) {
					// The mode is set before the state change so the login screen appears with the
					// right title, button text and fields.
					activity.login.showAsLogin();
					activity.changeToState(activity.LOGIN);
					Analytics.screen("Login");
				} else {
					((Button)v).setText(getResources().getString(R.string.login_disabled));
				}
			}
		});
		
		registerButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v){
				activity.login.showAsRegister();
				activity.changeToState(activity.LOGIN);
				Analytics.screen("Register");
			}
		});
		
		showMainOptions(true);
		
		return mainLoginView;
	}
	
	/**
	 * true shows the buttons and hides the progress bar, and false does the reverse; onCreateView
	 * starts with true.
	 */
	public void showMainOptions(boolean show) {
		if (show) {
			mainOptionsView.setVisibility(View.VISIBLE);
			mainProgressBarView.setVisibility(View.GONE);
		} else {
			mainOptionsView.setVisibility(View.GONE);
			mainProgressBarView.setVisibility(View.VISIBLE);
		}
	}
}
