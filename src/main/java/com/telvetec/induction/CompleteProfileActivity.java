/*
 * Collects the email, nick, password and an optional picture a user needs to finish joining, sends
 * them through the Api, and on success moves on to the tab bar. onCreate fills the form from the
 * User parcel in the intent and from shared preferences, and the stored "type" decides whether the
 * password and nick fields can be used. The menu action checks the form with isValidData and then
 * calls api.nextFromCompleteProfile. The reply arrives in requestSucceded or requestFailed, and
 * both dismiss the progress dialog held in the dialog field. A chosen picture comes in through the
 * PictureSelectionDialog callbacks and onActivityResult, which store it in the image field that
 * the submit step reads.
 */
package com.telvetec.induction;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telvetec.api.Api;
import com.telvetec.api.ApiResponseParser;
import com.telvetec.dialogs.PictureSelectionDialog;
import com.telvetec.model.Login;
import com.telvetec.model.User;
import com.telvetec.thirdPartyUtils.ImageLoader;
import com.telvetec.utils.CameraUtils;
import com.telvetec.utils.InterfaceUtils;
import com.telvetec.utils.ValidationUtils;
import com.flurry.android.FlurryAgent;
import com.evtenor.telvetec.R;
import com.evtenor.telvetec.TabBarActivity;

import io.segment.android.Analytics;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CompleteProfileActivity extends SherlockFragmentActivity implements Api.ApiDelegate, PictureSelectionDialog.PictureSelectionDelegate{
	
	private Context context;
	private Api api;
	private ImageView userImage;
	private EditText nickEditText;
	private EditText emailEditText;
	private EditText passwordEditText;
	private TextView legalTermsText;
	private ImageView editPictureImage;
	private User profile;
	/**
	 * Read from the "induction_login" extra, 0 when absent; only 1 leaves a prefilled email
	 * editable.
	 */
	private int inductionType;
	private PictureSelectionDialog choosePictureDialog;
	private Bitmap image;
	public ProgressDialog dialog;
	/**
	 * Request code for TabBarActivity; onActivityResult finishes this activity on this code
	 * whatever the result code, so leaving the tab bar never returns to this form.
	 */
	private static final int TAB_BAR = 0;
	/**
	 * These limits feed both isValidData and the error text picked in onOptionsItemSelected; a
	 * nick passes at 3 to 16 characters inclusive, so 16 passes and 17 fails.
	 */
	private static final int MIN_PASS_LENGTH = 6; 
	private static final int MIN_NICK_LENGTH = 3;
	private static final int MAX_NICK_LENGTH = 16;
	private int type;
	private SharedPreferences mPrefs;
	/**
	 * context is the activity itself; it is only used as a Context from onCreate on, once the
	 * framework has attached the activity.
	 */
	public CompleteProfileActivity(){
		context = this;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	   
	    // The activity is passed as the delegate, so server replies come back to requestSucceded
	    // and requestFailed below.
	    this.api = new Api(this, this.context);
	    
	    setContentView(R.layout.i_complete_profile);
	    getSupportActionBar().setTitle(getString(R.string.complete_profile));
	    
	    // Get User profile from register or login method
	    profile = (User) getIntent().getParcelableExtra("profile");
	    inductionType = getIntent().getIntExtra("induction_login", 0);
	    Log.d("TELVETEC" ,"Profile: " + profile);
	    
	    // Get UI elements
	    userImage = (ImageView) findViewById(R.id.user_image);
	    
	    // Get preferences
	 	mPrefs = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
	 	type = mPrefs.getInt("type", 0);
	    
	    emailEditText = (EditText) findViewById(R.id.email_edittext);
	    passwordEditText = (EditText) findViewById(R.id.password_edittext);
	    nickEditText = (EditText) findViewById(R.id.nick_edittext);
	    editPictureImage = (ImageView) findViewById(R.id.editpicture_image);
	    legalTermsText = (TextView) findViewById(R.id.legalterms_text);
	    choosePictureDialog = PictureSelectionDialog.newInstance(this);
	    dialog = new ProgressDialog(context);
	    
	    // The caller must put a User under "profile"; this dereference needs it.
	    if(profile.email != null){
	    	emailEditText.setText(profile.email);
	    	
	    	// Any induction value other than 1 locks the prefilled email, so it can't be changed.
	    	if(inductionType == 1){
	    		emailEditText.setEnabled(true);
	    	}
	    	else{
	    		emailEditText.setEnabled(false);
	    	}
	    	
	    }
	    // A nick flagged nickUsed is not prefilled, so the user has to type a new one.
	    if(profile.nick != null && !profile.nick.equalsIgnoreCase("") && profile.nickUsed == false){
	    	nickEditText.setText(profile.nick);
	    }
	    
	    type = mPrefs.getInt("type", 0);
	    // Only stored type 210 keeps the password and nick usable. Any other type hides and
	    // disables the password field, and because isValidData tests isEnabled, the password
	    // length check is skipped as well.
	    if(type != 210){
	    	passwordEditText.setEnabled(false);
			passwordEditText.setVisibility(View.GONE);
			nickEditText.setEnabled(false);
	    }
		
	    final Intent intent = new Intent(this, LegalTermsActivity.class);
	    legalTermsText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				startActivity(intent);
			}
		});
	    
	    editPictureImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				choosePictureDialog.show(getSupportFragmentManager(),"choosePictureDialog");
			}
		});
	    
	    // Get the profile image saved in the preferences
	 	ImageLoader imageLoader = new ImageLoader(this);
	 	userImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
	 	// Shows the stored profile picture at size 512 with a placeholder while it loads; a
	 	// picture picked later replaces it in onActivityResult.
	 	imageLoader.DisplayImage(Api.getUserPictureURL(mPrefs.getString("profile_img", ""), 512), userImage, R.drawable.u_preload_image);
	    
	    InterfaceUtils.setRobotoLight(this.getAssets(), emailEditText);
		InterfaceUtils.setRobotoLight(this.getAssets(), nickEditText);
		InterfaceUtils.setRobotoLight(this.getAssets(), passwordEditText);	
		
		// Hide soft keyboard when starting the activity
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    
		Drawable nextIcon = getResources().getDrawable(R.drawable.a_save);
		menu.add("Go!").setIcon(nextIcon).setEnabled(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// The menu is rebuilt each time it is prepared, so the disabled item from
		// onCreateOptionsMenu is replaced by an enabled one with a fully opaque icon.
		menu.clear();
		
		Drawable nextIcon = getResources().getDrawable(R.drawable.a_save);
		nextIcon.setAlpha(255);
		menu.add("Go!").setIcon(nextIcon).setEnabled(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return true;
	}
	
	/**
	 * The selected item is not inspected, so any selection goes through validation and submit.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Check if inserted data is Valid
		if(isValidData()){
			
			if(image != null){
				// Shrinks the picture so its shorter side is 1024 before upload; the field then
				// holds the reduced bitmap.
				image = CameraUtils.reduceShorterSideOfImage(image, 1024);
			}
			// The password text is sent even when its field is hidden.
			api.nextFromCompleteProfile(nickEditText.getText().toString(), "", emailEditText.getText().toString(), passwordEditText.getText().toString(), image);
			// Replaces the dialog made in onCreate; the reply callbacks dismiss whatever this
			// field holds at that time.
			dialog = ProgressDialog.show(this,"", getString(R.string.accessing_telvetec));
		} else {
			
			// The checks below overwrite one another, so the last match wins. With nick "ab" and
			// an enabled password "abc", the short-nick text is chosen first and then replaced by
			// the short-password text. An invalid email alone matches none of them and leaves the
			// generic error.
			String error_nick = nickEditText.getText().toString();
			String error_pass = passwordEditText.getText().toString();
			String errorMessage = getString(R.string.error);
			
			if(error_nick.length()<MIN_NICK_LENGTH){
				// "%i" in the resource is replaced by the limit, which gives "3" here.
				errorMessage = getString(R.string.error_nick_too_short).replace("%i", String.valueOf(MIN_NICK_LENGTH));
			} else if(error_nick.length()> MAX_NICK_LENGTH){
				errorMessage = getString(R.string.error_nick_too_long).replace("%i", String.valueOf(MAX_NICK_LENGTH));
			} else if(!ValidationUtils.isValidNick(error_nick)){
				errorMessage = getString(R.string.error_invalid_nick);
			}
			
			if(passwordEditText.isEnabled() && error_pass.length() < MIN_PASS_LENGTH){
				errorMessage = getString(R.string.error_password_too_short).replace("%i", String.valueOf(MIN_PASS_LENGTH));
			}
			
			shwoToastWithMessage(errorMessage);
		}
		
	    return true;
	}
	
	// Check valid email, nick and password
	public boolean isValidData(){
		
		// If one data is not valid, all data is not valid
		boolean isValidAll = true;
		
		// Check correct email
		if(!ValidationUtils.isValidEmail(emailEditText.getText().toString())){
			// No check returns early, so each failing field is logged before the combined result
			// is returned.
			Log.d("TELVETEC", "Email not valid!");
			isValidAll = false;
		}
		// If password is activated (core induction), check the password length
		// Else is not activated (fb or tw induction), skip check
		if(passwordEditText.isEnabled()){
			if(passwordEditText.getText().toString().length()<MIN_PASS_LENGTH){
				Log.d("TELVETEC", "Password not valid!");
				isValidAll = false;
			}
		}
		
		// Check valid nick
		String nick = nickEditText.getText().toString();
		if(!ValidationUtils.isValidNick(nick) || nick.length()<MIN_NICK_LENGTH || nick.length()>MAX_NICK_LENGTH){
			isValidAll = false;
		}
		
		// Show log depending on valid data
		if(isValidAll){
			Log.d("TELVETEC", "Valid data!");
		} else {
			Log.d("TELVETEC", "Not valid data!");
		}
		
		return isValidAll;
	}
	
	@Override
	public void onStart() {
		// The timed event started here is closed in onStop by the same name, so the two strings
		// must stay identical.
		super.onStart();
		
		// Start log event
				FlurryAgent.logEvent("Induction - Complete Profile", null, true);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// End log event
				FlurryAgent.endTimedEvent("Induction - Complete Profile");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Analytics log
		Analytics.screen("Complete Profile");
	}

	@Override
	public void launchGallery() {
		// The dialog's callback starts the gallery; the chosen picture is handled in
		// onActivityResult.
		CameraUtils.launchGallery(this);
		
		choosePictureDialog.dismiss();
		
	}

	@Override
	public void launchCamera() {
		CameraUtils.launchCamera(this);
		
		choosePictureDialog.dismiss();
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.d("TELVETEC", "onActivityResult");
		
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == RESULT_OK){
			
			//photo from camera
			if(requestCode == PictureSelectionDialog.CAMERA_REQUEST){
				
				// The camera bitmap is read through CameraUtils, not from the result intent.
				image = CameraUtils.readBitmap();
				
				userImage.setImageBitmap(image);
			}
			//photo from gallery
			else if (requestCode == PictureSelectionDialog.GALLERY_REQUEST) {  
				
				// If loading throws, mBitmap stays null. The shown picture is then cleared and no
				// image is sent on submit.
				Uri chosenImageUri = data.getData();  
			    Bitmap mBitmap = null;  

				try {
					mBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), chosenImageUri);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}  
				
				image = mBitmap;
				userImage.setImageBitmap(image);
				  
			}
			else if(requestCode == TAB_BAR){
				finish();
			}
		}
		else{
			if(requestCode == TAB_BAR){
				finish();
			}
		}
	}

	public void shwoToastWithMessage(String message){
		
		Toast toast = Toast.makeText(getApplicationContext(), message,Toast.LENGTH_LONG);
	    toast.setGravity(Gravity.CENTER, 0, 0);
	    toast.show();
	}
	
	@Override
	public void requestSucceded(JSONObject json, Api.ApiReturnType type) {
		
		// Dismissed first, so the spinner goes away on every path below.
		dialog.dismiss();
		
		// Get status from json
		int status = 0;
		try {
			// If "status" is missing, status stays 0 and the reply is handled as a success.
			status = json.getInt("status");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		if(status == 0){
			// If everything ok: get data from json
			JSONObject data = new JSONObject();
			// A success without "data" shows nothing more: no toast and no navigation.
			if(json.has("data")){ 
				
				Login loginData = null;
				
				ApiResponseParser parser = new ApiResponseParser();
	
				try {
					data = json.getJSONObject("data");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				try {
					loginData = parser.parseLogin(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// loginData is null when parseLogin threw, which leads to the generic error toast.
				if(loginData != null){
					
						Log.d("TELVETEC" , "Login data: " + loginData);
						
						//store login data in prefs
						SharedPreferences.Editor editor = mPrefs.edit();
				 		editor.putString("nick", loginData.nick);
				 		editor.putString("id", loginData.userId);
				 		editor.putString("name", loginData.name);
				 		editor.putInt("type", loginData.type);
				 		editor.putString("profile_img", loginData.profileImage);
				 		// Only the first language is stored; the array needs at least one entry.
				 		editor.putString("lang", (String) loginData.langsArray[0]);
				 		editor.putString("birthday", loginData.birthday);
				 		editor.putString("gender", loginData.gender);
				 		// commit writes synchronously, so the new values, including the "type"
				 		// read in onCreate, are stored before the next activities start.
				 		editor.commit();
		
					// Start tab bar activity
					Intent intent = new Intent(this, TabBarActivity.class);
					// Started for result under TAB_BAR so that its return finishes this activity.
					startActivityForResult(intent, TAB_BAR);
					// A Facebook or Twitter registration shows the user's friends over the tab bar.
					String registerMethod = (mPrefs.getString("facebook_access_token", null) != null) ? "Facebook"
							: (mPrefs.getString("twitterToken", null) != null) ? "Twitter" : null;
					// When both tokens are stored, Facebook wins. The extra carries exactly
					// "Facebook" or "Twitter", the two values InviteFriendsActivity compares
					// against.
					if (registerMethod != null) {
						startActivity(new Intent(this, InviteFriendsActivity.class).putExtra("RegisterMethod", registerMethod));
					}
					
				} 
				else{
					shwoToastWithMessage(getString(R.string.error));
				}
			}
		} else {
			
			//If error: show correct error toast
			try {
				// The server message is matched against fixed English texts, ignoring case. Any
				// other message, or a missing einfo or msg, leads to the generic error.
				if(json.getJSONObject("einfo").getString("msg").equalsIgnoreCase("The nick is already used.")){
					shwoToastWithMessage(getString(R.string.nick_used));
				} else if(json.getJSONObject("einfo").getString("msg").equalsIgnoreCase("The e-mail is already used.")){
					shwoToastWithMessage(getString(R.string.email_used));
				} else {
					shwoToastWithMessage(getString(R.string.error));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				shwoToastWithMessage(getString(R.string.error));
			}
		}
	}
	@Override
	public void requestFailed(int code, Api.ApiReturnType type) {
		
		dialog.dismiss();
		
		// Get error from resources
		String message = getResources().getString(R.string.error);
		
		// If a differente error code is returned, change the message to the correct one
		switch (code) {
			// Code 5 maps to the nick-used message; every other code keeps the generic error.
			case 5:
				message = getString(R.string.nick_used);
				break;
			default:
		}
		
		// Show toast with error message
		shwoToastWithMessage(message);
	}
	
	@Override
	public void onBackPressed() {

		// The Api is told to cancel the induction before the activity closes, replacing the
		// default back handling.
		api.cancelInduction();
		finish();
    }
    
}
