/*
 * Shows and edits the signed-in user's account settings: profile picture, description, password,
 * mail and push notification switches, Facebook and Twitter links, and logout. On every resume it
 * requests the settings through Api; the kBTYSettings reply fills the texts and toggles and then
 * asks for the social settings, whose reply hides the spinner and redraws the social icons. Edits
 * made in child screens or the picture dialog come back through onActivityResult and are each sent
 * as one setSettingsWithNewUserConfiguration call with the unrelated arguments null. Account
 * linking runs through the SocialApiDelegate callbacks (access, then profile, then a server
 * connect call whose reply opens SocialSettingsActivity), while any failure reported by Api closes
 * the screen.
 */
package com.evtenor.telvetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telvetec.api.Api;
import com.telvetec.api.SocialApiDelegate;
import com.telvetec.dialogs.PictureSelectionDialog;
import com.telvetec.model.SocialSettings;
import com.telvetec.model.User;
import com.telvetec.utils.CameraUtils;
import com.telvetec.utils.FacebookUtils;
import com.telvetec.utils.InterfaceUtils;
import com.telvetec.utils.TwitterUtils;
import com.google.android.gcm.GCMRegistrar;
import com.squareup.picasso.Picasso;

import io.segment.android.Analytics;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.TwitterException;

public class SettingsActivity extends SherlockFragmentActivity implements Api.ApiDelegate, PictureSelectionDialog.PictureSelectionDelegate, SocialApiDelegate {
	/**
	 * Request codes for startActivityForResult. DESCRIPTION is also passed when opening
	 * SocialSettingsActivity, so RESULT_OK replies from that screen reach the same
	 * onActivityResult branch.
	 */
	private static int DESCRIPTION = 0;
	private static int PASSWORD = 1;
		
	/**
	 * Built in onCreate with this activity as its delegate; every server reply lands in
	 * requestSucceded(JSONObject, ...) or requestFailed(int, ...).
	 */
	private Api api;
	
	/**
	 * Alias for this, needed inside the anonymous listeners, where this refers to the listener
	 * object.
	 */
	private Activity activity;
	
	private ImageView profileImage;
	
	private TextView currentEmailText;
	private TextView currentDescriptionText;
	
	private ToggleButton favoriteMobileToggle;
	private ToggleButton favoriteMailToggle;
	private ToggleButton mentionMobileToggle;
	private ToggleButton mentionMailToggle;
	private ToggleButton loveMobileToggle;
	private ToggleButton loveMailToggle;
	private ToggleButton masterMobileToggle;
	private ToggleButton masterMailToggle;
	
	/**
	 * Shown only by logout(); dismissed by the logout reply, by an "einfo" error reply, or by
	 * requestFailed(int, ...).
	 */
	private ProgressDialog progressDialog;

	private PictureSelectionDialog choosePictureDialog;
	
	private ScrollView scrollView;
	private ProgressBar progressBar;
	
	// Activity data.
	private SharedPreferences mPrefs;

	
    private Context context;
    /**
     * Dismissed whenever a social request fails, in requestFailed(String, ...).
     */
    public ProgressDialog dialog;
    
    /**
     * Built with this activity, which implements SocialApiDelegate; their login and profile steps
     * continue in requestSucceded(Object, ...).
     */
    private FacebookUtils facebook;
    private TwitterUtils twitter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.onCreate(this);
		setContentView(R.layout.st_settings);
		setTitle(getString(R.string.settings));
		this.activity = this;
		api = new Api(this, this);

		progressDialog = new ProgressDialog(this);
		
		// Read for the stored profile image name and for the Facebook and Twitter tokens sent when
		// linking accounts.
		mPrefs = getSharedPreferences((String) null, Context.MODE_PRIVATE);
		
		context = this;
	    dialog = new ProgressDialog(context);
	    facebook = new FacebookUtils(this);
	    twitter = new TwitterUtils(this);
	    
	    choosePictureDialog = PictureSelectionDialog.newInstance(this);
	    
	    scrollView = (ScrollView)findViewById(R.id.settings_scrollview);
	    progressBar = (ProgressBar)findViewById(R.id.settings_progressbar);
	    
	    View changePictureView = findViewById(R.id.profilepicturee_layout);
		View changeDescriptionView = findViewById(R.id.changedescription_layout);
		View changePasswordView  = findViewById(R.id.changepassword_layout);
		
		View facebookView = findViewById(R.id.facebook_layout);
		View twitterView = findViewById(R.id.twitter_layout);
		
		TextView personalDataText = (TextView)findViewById(R.id.personaldata_text);
		TextView changePictureText = (TextView)findViewById(R.id.profilepicture_text);
		TextView changeDescriptionText = (TextView)findViewById(R.id.changedescription_text);
		TextView changeEmailText = (TextView)findViewById(R.id.changeemail_text);
		TextView changePasswordText = (TextView)findViewById(R.id.changepassword_text);
		currentEmailText = (TextView)findViewById(R.id.currentemail_text);
		currentDescriptionText = (TextView)findViewById(R.id.currentdescription_text);
		
		TextView notificationsText = (TextView)findViewById(R.id.notifications_text);
	    TextView favoriteNotificationText = (TextView)findViewById(R.id.favoritenotification_text);
		TextView mentionNotificationText = (TextView)findViewById(R.id.mentionnotification_text);
		TextView loveNotificationText = (TextView)findViewById(R.id.lovenotification_text);
		TextView masterNotificationText = (TextView)findViewById(R.id.masternotification_text);
		
		TextView facebookText = (TextView)findViewById(R.id.facebook_text);
		TextView twitterText = (TextView)findViewById(R.id.twitter_text);
		
		favoriteMobileToggle = (ToggleButton)findViewById(R.id.favoritemobile_toggle);
		favoriteMailToggle = (ToggleButton)findViewById(R.id.favoritemail_toggle);
		mentionMobileToggle = (ToggleButton)findViewById(R.id.mentionmobile_toggle);
		mentionMailToggle = (ToggleButton)findViewById(R.id.mentionmail_toggle);
		loveMobileToggle = (ToggleButton)findViewById(R.id.lovemobile_toggle);
		loveMailToggle = (ToggleButton)findViewById(R.id.lovemail_toggle);
		masterMobileToggle = (ToggleButton)findViewById(R.id.mastermobile_toggle);
		masterMailToggle = (ToggleButton)findViewById(R.id.mastermail_toggle);
		
		Button logoutButton = (Button)findViewById(R.id.logout_button);
		
		// Profile picture.
		profileImage = (ImageView)findViewById(R.id.profilepicture_image);
		// CENTER keeps the placeholder unscaled; onSuccess switches to CENTER_CROP so the loaded
		// photo fills the view, while on error the placeholder stays centered.
		profileImage.setScaleType(ImageView.ScaleType.CENTER);
		Picasso.with(context)
		.load(Api.getUserPictureURL(mPrefs.getString("profile_img", ""), InterfaceUtils.SMALL))
        .placeholder(R.drawable.u_preload_image)
        .into(profileImage, new com.squareup.picasso.Callback(){
			@Override
			public void onError() {
				
			}
			@Override
			public void onSuccess() {
				profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
        });
		
		// Shared by all eight toggles. Any click rebuilds the whole map from the current toggle
		// states, so the server always receives all eight flags, not just the one that changed.
		// Mapping: favorite toggles use the "follow" keys, love uses "vote_post", master uses
		// "gd_master". Example: only the mention mail toggle checked gives mail_mention true and
		// the other seven false.
		View.OnClickListener notificationClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Every key starts false and only checked toggles flip theirs, so unchecked
				// toggles are sent as an explicit false.
				HashMap<String, Boolean> notificationsStates = new HashMap<String, Boolean>();
				
				notificationsStates.put("mail_follow", false);
				notificationsStates.put("mail_mention", false);
				notificationsStates.put("mail_vote_post", false);
				notificationsStates.put("mail_gd_master", false);
				notificationsStates.put("push_follow", false);
				notificationsStates.put("push_mention", false);
				notificationsStates.put("push_vote_post", false);
				notificationsStates.put("push_gd_master", false);
				
				if (favoriteMailToggle.isChecked()) {
					notificationsStates.put("mail_follow", true);
				} 
				if (mentionMailToggle.isChecked()) {
					notificationsStates.put("mail_mention", true);
				} 
				if (loveMailToggle.isChecked()) {
					notificationsStates.put("mail_vote_post", true);
				}
				if (masterMailToggle.isChecked()) {
					notificationsStates.put("mail_gd_master", true);
				}
				
				if (favoriteMobileToggle.isChecked()) {
					notificationsStates.put("push_follow", true);
				}  
				if (mentionMobileToggle.isChecked()) {
					notificationsStates.put("push_mention", true);
				} 
				if (loveMobileToggle.isChecked()) {
					notificationsStates.put("push_vote_post", true);
				}
				if (masterMobileToggle.isChecked()) {
					notificationsStates.put("push_gd_master", true);
				}
				
				// Only the first argument is set here; the same call is made elsewhere with just
				// the description, the picture or the two passwords.
				api.setSettingsWithNewUserConfiguration(notificationsStates, null, null, null, null);
			}
		};
		
		
		favoriteMailToggle.setOnClickListener(notificationClickListener);
		mentionMailToggle.setOnClickListener(notificationClickListener);
		loveMailToggle.setOnClickListener(notificationClickListener);
		masterMailToggle.setOnClickListener(notificationClickListener);
		favoriteMobileToggle.setOnClickListener(notificationClickListener);
		mentionMobileToggle.setOnClickListener(notificationClickListener);
		loveMobileToggle.setOnClickListener(notificationClickListener);
		masterMobileToggle.setOnClickListener(notificationClickListener);
		
		// Sets a false baseline, because the settings reply only ever switches toggles on.
		// setChecked does not fire the click listener, so this sends nothing to the server.
		favoriteMailToggle.setChecked(false);
		mentionMailToggle.setChecked(false);
		loveMailToggle.setChecked(false);
		masterMailToggle.setChecked(false);
		favoriteMobileToggle.setChecked(false);
		mentionMobileToggle.setChecked(false);
		loveMobileToggle.setChecked(false);
		masterMobileToggle.setChecked(false);
		
		changePictureView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog calls back launchGallery or launchCamera on this activity.
				choosePictureDialog.show(getSupportFragmentManager(), "choosePictureDialog");
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// Only the positive button acts, by starting logout(); the negative button just lets the
		// dialog close.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {	
			
		 @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		           
		        	logout();
		        	
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		           // No button clicked
		            break;
		        }
		    }
		};
		
		changeDescriptionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ChangeDescriptionActivity.class);
				// The shown description is handed over so the child screen can prefill it; the
				// edited text returns in the DESCRIPTION branch of onActivityResult.
				intent.putExtra("description", currentDescriptionText.getText().toString());
				activity.startActivityForResult(intent, DESCRIPTION);
			}
		});

		changePasswordView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ChangePasswordActivity.class);
				// The password screen returns "old_password" and "new_password" extras, handled in
				// the PASSWORD branch.
				activity.startActivityForResult(intent, PASSWORD);
			}
		});

		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The single builder is reused; each click sets the message and both buttons again
				// before showing a new dialog.
				builder.setMessage(activity.getString(R.string.logout_request)).setPositiveButton(activity.getString(R.string.yes), dialogClickListener)
				        .setNegativeButton(activity.getString(R.string.no), dialogClickListener).show();
			}
		});
		
		facebookView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A linked account opens its settings screen; an unlinked one starts the Facebook
				// login, which continues with kFBAccess in requestSucceded(Object, ...).
				if (SocialSettings.getInstance().isFacebookConnected()) {
					Intent intent = new Intent(activity, SocialSettingsActivity.class);
					intent.putExtra("type", SocialSettingsActivity.FACEBOOK);
					activity.startActivityForResult(intent, DESCRIPTION);
					
				} else {
					facebook.accessFacebook(context);
				}
			}
		});
		
		twitterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same split as Facebook; the login continues with kTWAccess.
				if (SocialSettings.getInstance().isTwitterConnected()) {
					Intent intent = new Intent(activity, SocialSettingsActivity.class);
					intent.putExtra("type", SocialSettingsActivity.TWITTER);
					activity.startActivityForResult(intent, DESCRIPTION);
					
				} else {
					twitter.accessTwitter(context);
				}
			}
		});
	    
		// Set font.
		InterfaceUtils.setRobotoBold(getAssets(), personalDataText);
		InterfaceUtils.setRobotoLight(getAssets(), changePictureText);
		InterfaceUtils.setRobotoLight(getAssets(), changeDescriptionText);
		InterfaceUtils.setRobotoLight(getAssets(), changeEmailText);
		InterfaceUtils.setRobotoLight(getAssets(), changePasswordText);
		InterfaceUtils.setRobotoThin(getAssets(), currentEmailText);
		InterfaceUtils.setRobotoThin(getAssets(), currentDescriptionText);
		InterfaceUtils.setRobotoBold(getAssets(), notificationsText);
		InterfaceUtils.setRobotoLight(getAssets(), favoriteNotificationText);
		InterfaceUtils.setRobotoLight(getAssets(), mentionNotificationText);
		InterfaceUtils.setRobotoLight(getAssets(), loveNotificationText);
		InterfaceUtils.setRobotoLight(getAssets(), masterNotificationText);
		InterfaceUtils.setRobotoLight(getAssets(), facebookText);
		InterfaceUtils.setRobotoLight(getAssets(), twitterText);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Keeps the soft keyboard hidden when this screen comes back into view.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// Refetched on each resume; the reply then chains the social settings request, so both are
		// reloaded after returning from any child screen.
		api.getSettings();
		
		Analytics.screen("Settings");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.activityStart(this);
	}
	
	@Override
	protected void onStop(){
	   super.onStop();
	   Analytics.activityStop(this);
	   // Drops any pending request when the screen stops; a cancelled settings fetch is issued
	   // again by the next onResume.
	   api.cancelNetworkRequest();
	}
	
	/**
	 * Swaps the content and the spinner so that exactly one of them is visible.
	 */
	private void showLoading(boolean loading) {
		if (loading) {
			scrollView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			scrollView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reads the SocialSettings singleton, so it must run after setValues has stored the latest
	 * social reply.
	 */
	private void refreshSocialSettingsIngerface() {
		ImageView facebookImage = (ImageView)findViewById(R.id.facebook_image);
		ImageView twitterImage = (ImageView)findViewById(R.id.twitter_image);
		if (SocialSettings.getInstance().isFacebookConnected()) {
			facebookImage.setImageDrawable(getResources().getDrawable(R.drawable.s_facebook));
		} else {
			facebookImage.setImageDrawable(getResources().getDrawable(R.drawable.s_facebook_off));
		}
		if (SocialSettings.getInstance().isTwitterConnected()) {
			twitterImage.setImageDrawable(getResources().getDrawable(R.drawable.s_twitter));
		} else {
			twitterImage.setImageDrawable(getResources().getDrawable(R.drawable.s_twitter_off));
		}
	}

	@Override
	public void requestSucceded(JSONObject result, Api.ApiReturnType type) {
		// An "einfo" key marks an error inside a successful reply; it is tested before the type,
		// so any reply type carrying it is handled here.
		if (result.has("einfo")) {
			Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
			// The logout's dialog and the settings' spinner end with the error.
			progressDialog.dismiss();
			showLoading(false);
		} else if (type == Api.ApiReturnType.kBTYLogout) {
			// Clears the stored session, then returns RESULT_OK to the caller and closes this
			// screen.
			api.resetSessionParameters();
			progressDialog.dismiss();
			Intent returnIntent = new Intent();
			setResult(RESULT_OK, returnIntent);
			finish();	
			
		} else if (type == Api.ApiReturnType.kBTYSettings) {

			// Starting from empty objects means a missing key does not leave nulls. Example:
			// without "push", the description, email and mail toggles are still applied, then
			// push.getBoolean("follow") throws into the second catch and the push toggles are
			// skipped.
			JSONObject data = new JSONObject();
			JSONObject settings = new JSONObject();
			JSONObject mail = new JSONObject();
			JSONObject push = new JSONObject();
			try {
				data = result.getJSONObject("data");
				settings = data.getJSONObject("settings");
				mail = settings.getJSONObject("mail");
				push = settings.getJSONObject("push");
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			
			try {
				
				currentDescriptionText.setText(data.getString("about_me"));
				currentEmailText.setText(data.getString("mail"));
				
				// A false value leaves the toggle untouched; the false state comes from the reset
				// in onCreate.
				if (mail.getBoolean("follow")) {
					favoriteMailToggle.setChecked(true);
				}
				if (mail.getBoolean("mention")) {
					mentionMailToggle.setChecked(true);
				}
				if (mail.getBoolean("vote_post")) {
					loveMailToggle.setChecked(true);
				}
				if (mail.getBoolean("gd_master")) {
					masterMailToggle.setChecked(true);
				}
				
				if (push.getBoolean("follow")) {
					favoriteMobileToggle.setChecked(true);
				}
				if (push.getBoolean("mention")) {
					mentionMobileToggle.setChecked(true);
				}
				if (push.getBoolean("vote_post")) {
					loveMobileToggle.setChecked(true);
				}
				if (push.getBoolean("gd_master")) {
					masterMobileToggle.setChecked(true);
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			
			// Runs even if parsing failed, so the social fetch always follows a settings reply
			// without "einfo".
			api.getSocialSettings();
			
		} else if (type == Api.ApiReturnType.kBTYSocialSettings) {
			
			try {
				// On a parse failure the screen shows a toast and finishes, yet the two calls
				// after the catch still run.
				SocialSettings.getInstance().setValues(result);
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
				finish();
			}
			showLoading(false);
			refreshSocialSettingsIngerface();
			
		}  else if (type == Api.ApiReturnType.kBTYConnectAccountFacebook) {
			// The server accepted the new link, so the matching social settings screen opens.
			Intent intent = new Intent(activity, SocialSettingsActivity.class);
			intent.putExtra("type", SocialSettingsActivity.FACEBOOK);
			activity.startActivityForResult(intent, DESCRIPTION);
			
		} else if (type == Api.ApiReturnType.kBTYConnectAccountTwitter) {
			Intent intent = new Intent(activity, SocialSettingsActivity.class);
			intent.putExtra("type", SocialSettingsActivity.TWITTER);
			activity.startActivityForResult(intent, DESCRIPTION);
			
		}
	}

	@Override
	public void requestFailed(int errorCode, Api.ApiReturnType type) {
		// Any Api failure, including a failed logout, shows an error toast and closes this screen.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
		progressDialog.dismiss();
		finish();
	}
	
	@Override
	public void launchGallery() {
		// The picked image comes back in onActivityResult under GALLERY_REQUEST; the camera path
		// uses CAMERA_REQUEST.
		CameraUtils.launchGallery(activity);
		choosePictureDialog.dismiss();
	}
	
	@Override
	public void launchCamera() {
		CameraUtils.launchCamera(activity);
		choosePictureDialog.dismiss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("TELVETEC", "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);

		// Results other than RESULT_OK are ignored, so a cancelled picker or child screen changes
		// nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == PictureSelectionDialog.CAMERA_REQUEST) {
				// The full photo is shown first; the copy that is uploaded goes through
				// reduceShorterSideOfImage with 1024 as the limit.
				Bitmap photo = CameraUtils.readBitmap();
				profileImage.setImageBitmap(photo);
				photo = CameraUtils.reduceShorterSideOfImage(photo, 1024);
				api.setSettingsWithNewUserConfiguration(null, null, photo, null, null);
			} else if (requestCode == PictureSelectionDialog.GALLERY_REQUEST) {
				Uri chosenImageUri = data.getData();
	            Bitmap mBitmap = null;
				try {
					// The gallery image is decoded from the returned Uri through the content
					// resolver and uploaded without the resizing used on the camera path.
					mBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), chosenImageUri);
					profileImage.setImageBitmap(mBitmap); 
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// If decoding fails, mBitmap is still null and no update is sent.
				if (mBitmap != null) api.setSettingsWithNewUserConfiguration(null, null, mBitmap, null, null);
			} else if (requestCode == DESCRIPTION) {
				// The new text is shown at once, before the server confirms it.
				String description = data.getStringExtra("description");
				currentDescriptionText.setText(description);
				api.setSettingsWithNewUserConfiguration(null, description, null, null, null);
			} else if (requestCode == PASSWORD) {
				// Both passwords go in a single call, with the notification, description and
				// picture arguments null.
				String oldPassword = data.getStringExtra("old_password");
				String newPassword = data.getStringExtra("new_password");
				api.setSettingsWithNewUserConfiguration(null, null, null, oldPassword, newPassword);
			}
		}
	}
	
	@Override
    public void requestSucceded(Object object, SocialApiDelegate.SocialApiReturnType type) {
		
		if (type == SocialApiDelegate.SocialApiReturnType.kFBAccess) {
			
			// With access granted, the next step fetches the profile, which returns here as
			// kFBProfile.
			facebook.getFacebookProfile(this);
			
		} else if (type == SocialApiDelegate.SocialApiReturnType.kFBProfile) {
			
			User profile = (User) object;
			// The token saved in preferences is sent with the profile id after the local Facebook
			// settings are reset; the server reply arrives as kBTYConnectAccountFacebook.
			String token = mPrefs.getString("facebook_access_token", null);
			SocialSettings.getInstance().resetFacebookSettings();
			api.connectWithFacebook(profile.userId, token, false);
			
		} else if (type == SocialApiDelegate.SocialApiReturnType.kTWAccess) {
			
			// A TwitterException ends the connect chain as a failed social request.
			try {
				twitter.getProfile(context);
			} catch (TwitterException e) {
				e.printStackTrace();
				// A TwitterException is reported through this class's own social failure handler.
				requestFailed(e.getMessage(), false, type);
			}
			
		} else if (type == SocialApiDelegate.SocialApiReturnType.kTWProfile) {
			
			User profile = (User) object;
			String twitterId = profile.userId;
			// Both Twitter tokens come from preferences; the server reply arrives as
			// kBTYConnectAccountTwitter.
			String token = mPrefs.getString("twitterToken", null);
			String secretToken = mPrefs.getString("twitterTokenSecret", null);

			SocialSettings.getInstance().resetTwitterSettings();
			api.connectWithTwitter(twitterId, token, secretToken);
		}
	}
	
	@Override
    public void requestFailed(String errorCode, boolean cancel, SocialApiDelegate.SocialApiReturnType type) {
		// The error text, when non-empty, replaces the generic message, and a toast appears only
		// in that case; a null or "" errorCode is logged without any toast.
		dialog.dismiss();
		String message = getResources().getString(R.string.error);
		
		Log.d("API", "Social Request " + type + "failed: " + errorCode);
		
		if ((errorCode != null) && (!errorCode.equalsIgnoreCase(""))) {
			message = errorCode;
		}
		
		if ((errorCode != null) && (!errorCode.equalsIgnoreCase(""))) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
		Log.d("TELVETEC", "Error: " + 	errorCode + " type: " + type);
	}
	
	public void logout() {
		Log.d("TELVETEC", "logout!!!");
		// The device's GCM registration id is sent with the logout request; the progress dialog
		// stays up until the kBTYLogout reply or a failure.
		String regId = GCMRegistrar.getRegistrationId(this);
		api.logout(regId);
		progressDialog.setMessage(getString(R.string.logging_out));
		progressDialog.show();
	}
}
