/*
 * Runs sign-in: it hosts a pager with landing, login and forgot-password pages, and the state
 * field mirrors the page shown through changeToState. Email login, registration, password recovery
 * and Facebook or Twitter entry are sent through Api, whose answers arrive in the Api.ApiDelegate
 * callbacks; these store the account in SharedPreferences and then open an induction screen or
 * TabBarActivity through goBananas. Facebook sign-in goes through the active Facebook Session and
 * SessionStatusCallback, and social profiles come back through the SocialApiDelegate callbacks,
 * which forward them to Api. onCreate also registers for GCM push messages, while onStart picks up
 * text or an image shared to the app and goes straight to the tab bar when the saved "logged" flag
 * is true.
 */
package com.evtenor.telvetec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telvetec.api.Api;
import com.telvetec.api.ApiResponseParser;
import com.telvetec.api.DatabaseHelper;
import com.telvetec.api.SocialApiDelegate;
import com.telvetec.telvetec.getStarted.ForgotPasswordFragment;
import com.telvetec.telvetec.getStarted.LoginViewFragment;
import com.telvetec.telvetec.getStarted.MainViewFragment;
import com.telvetec.components.CustomViewPager;
import com.telvetec.induction.BananitiesActivity;
import com.telvetec.induction.CompleteProfileActivity;
import com.telvetec.model.ConstantValues;
import com.telvetec.model.Login;
import com.telvetec.model.Topic;
import com.telvetec.model.User;
import com.telvetec.utils.FacebookUtils;
import com.telvetec.utils.TwitterUtils;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gcm.GCMRegistrar;

import io.segment.android.Analytics;
import io.segment.android.models.EventProperties;
import io.segment.android.models.Traits;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.TwitterException;

public class MainActivity extends SherlockFragmentActivity implements Api.ApiDelegate, SocialApiDelegate{
    
    /**
     * Page indices, in the order the fragments are added in onCreate, so changeToState can hand
     * them straight to the pager; TAB_BAR is no page but the request code used when starting
     * TabBarActivity.
     */
    public final int MAIN = 0,LOGIN = 1, FORGOT = 2, TAB_BAR = 3;
    public final int TELVETEC = 100, BULLIPEDIA = 101;
    
    private MainPageAdapter mainPageAdapter;
    public CustomViewPager mainViewPager;
    public ForgotPasswordFragment forgot;
    public MainViewFragment main;
    public LoginViewFragment login;
    
    /**
     * Last value passed to changeToState; the Facebook callback, the Twitter profile handler and
     * onBackPressed branch on it.
     */
    public int state;
    /**
     * One progress dialog shared by the requests; every Api and social callback except the
     * successful social one dismisses it.
     */
    public ProgressDialog dialog;
    private TwitterUtils twitter;
    private Api api;
    private ApiResponseParser parser;
    private SharedPreferences mPrefs;
    public Context context;
    private Session.StatusCallback statusCallback;

    /**
     * Filled in onStart from a share intent and handed to TabBarActivity by goBananas; both stay
     * null when the launching intent carries no shared text or stream.
     */
    private CharSequence sharedText;
    private String sharedImageUri;
    /**
     * Set from the "shareQueue" path returned by a result with request code 1000.
     */
    public File shareQueueFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.onCreate(this);
        setContentView(R.layout.activity_main);

        // The activity implements Api.ApiDelegate, and the requestSucceded and requestFailed
        // methods below handle the answers to the api calls made here.
        api = new Api(this, this);
        context = this;
        getSupportActionBar().setTitle("Telvetec");
        getSupportActionBar().hide();
        statusCallback = new SessionStatusCallback(this);

        mainViewPager = new CustomViewPager(this, null);
        mainViewPager = (CustomViewPager) super.findViewById(R.id.view_pager_main);
        mainViewPager.setPagingEnabled(false);
        
        main = new MainViewFragment();
        // Starts enabled; the access-status answer below only ever sets it to true again.
        main.loginEnabled = true;

        login = new LoginViewFragment();
        forgot = new ForgotPasswordFragment();
        mainPageAdapter = new MainPageAdapter(getSupportFragmentManager());
        // Insertion order fixes the page positions and must stay in step with MAIN, LOGIN and
        // FORGOT.
        mainPageAdapter.addFragment(main);
        mainPageAdapter.addFragment(login);
        mainPageAdapter.addFragment(forgot);
        
        mainViewPager.setAdapter(mainPageAdapter);
        dialog = new ProgressDialog(context);
        changeToState(MAIN);
        // One private preference store backs every key this activity reads or writes: logged,
        // referrer_id, android_push, the Twitter tokens and the saved account fields.
        mPrefs = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
        twitter = new TwitterUtils(this);
        
        // Reuses the active Facebook session; otherwise restores the one saved in
        // onSaveInstanceState, or creates a new one. A session that loaded a cached token is
        // opened at once, and statusCallback then receives the opened state.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
            }
        }
        registerForPushNotifications();
        // A launching URL is only logged.
        Uri url = this.getIntent().getData();
        if(url != null){
            String scheme = url.getScheme();
            String host = url.getHost();
            Log.d("TELVETEC", "Url: " + scheme + "://" + host);
        }

        // The database is opened only for its side effect on the helper and closed straight away;
        // no handle is kept.
        DatabaseHelper dataBaseHelper = new DatabaseHelper(context);
        dataBaseHelper.getWritableDatabase();
        dataBaseHelper.close();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        // Saved here so restoreSession in onCreate can bring the session back after the activity
        // is recreated.
        Session.saveSession(session, outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.activityStart(this);
        // Paired with removeCallback in onStop so the callback is not left on the session while
        // the activity is stopped.
        Session.getActiveSession().addCallback(statusCallback);
        // A share intent brings text in EXTRA_TEXT and an image reference in EXTRA_STREAM; both
        // are passed on to the tab bar.
        sharedText = this.getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT);
        Bundle extras = this.getIntent().getExtras();
        Object uriObject = null;
        if(extras != null){
            uriObject = extras.get(Intent.EXTRA_STREAM);
        }

        if (uriObject != null){
            sharedImageUri = uriObject.toString();
            if(sharedImageUri != null){
                Log.d("TELVETEC","Got from the share menu: " + sharedImageUri);
            }
        }
        
        if (sharedText != null) {
            Log.d("TELVETEC","Got from the share menu: " + sharedText);
        }
        
        // A user already marked as logged skips the sign-in pages each time the activity starts.
        if (mPrefs.getBoolean("logged", false)) {
            goBananas();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.activityStop(this);
        Session.getActiveSession().removeCallback(statusCallback);
    }

    /**
     * Reacts only to an opened session while the login page is showing; for example, a cached
     * token opened in onCreate while state is MAIN fetches no profile here.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        private MainActivity mainActivity;
        public SessionStatusCallback(MainActivity activity) {
            Log.d("TELVETEC", "SessionStatusCallback");
            mainActivity = activity;
        }

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            Log.d("TELVETEC", "1.call");
            if (session.isOpened() && mainActivity.state == LOGIN) {
                Log.d("TELVETEC", "2.call");
                FacebookUtils facebook = new FacebookUtils(mainActivity);
                facebook.getFacebookProfile(session, context);
            }
        }
    }

    // Registration with the push server
    private AsyncTask<Void,Void,Void> mRegisterTask;
    /**
     * Registers the receiver, then reads the stored GCM registration id: an empty id starts
     * registration with the sender id, while an id already marked as registered on the server is
     * saved as "android_push" for the Facebook and Twitter entry calls.
     */
    public void registerForPushNotifications(){
        // make sure we have a suitable device to be running on
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        
        // register the handleMessageReceiver BroadcastReceiver to respond to messages sent from here
        registerReceiver(mHandleMessageReceiver, new IntentFilter("com.evtenor.telvetec.DISPLAY_MESSAGE"));
        
        // get the registration ID for this handset
        String regId = GCMRegistrar.getRegistrationId(this);
        Log.d("TELVETEC", "GCM Id: " + regId);
        // GCMRegistrar returns an empty string, not null, while the device has no registration id.
        if (regId.equals("")) {//not registered yet
            String SENDER_ID = "YOUR_GCM_SENDER_ID";
            Log.d("TELVETEC", "Register with SENDER_ID: " + SENDER_ID);
            GCMRegistrar.register(this, SENDER_ID);
        }else{
            if (GCMRegistrar.isRegisteredOnServer(this)) {
                mPrefs.edit().putString("android_push", regId).commit();
                GCMRegistrar.setRegisteredOnServer(this, true);
                Toast.makeText(getApplicationContext(), "Already registered with GCM", Toast.LENGTH_SHORT).show();
            }else{
                mRegisterTask = new AsyncTask<Void,Void,Void>(){
                    @Override
                    protected Void doInBackground(Void... params) {
                        return null;
                    }
                
                    @Override
                    protected void onPostExecute(Void result) {
                        // Cleared when done so onDestroy does not cancel a finished task.
                        mRegisterTask = null;
                    }
           
                };
                mRegisterTask.execute(null, null, null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered; the catch logs that so super.onDestroy still runs.
        try {
            unregisterReceiver(mHandleMessageReceiver);
            GCMRegistrar.onDestroy(this);
        } catch (Exception e) {
            Log.e("UnRegister Receiver Error", "> " + e.getMessage());
        }
        super.onDestroy();
    }
    
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The message is only logged.
            String newMessage = intent.getExtras().getString("message");
            Log.d("TELVETEC", "Received push notification! With message: " + newMessage);
        }
    };

    /**
     * Holds fragments in insertion order; getItem returns the stored instance rather than building
     * a new one.
     */
    public static class MainPageAdapter extends FragmentPagerAdapter {
        List<SherlockFragment> fragments = null;
    
        public MainPageAdapter(FragmentManager fm) {
            super(fm);
            fragments = new ArrayList<SherlockFragment>();
            
        }
    
        public void addFragment(SherlockFragment frag) {
            fragments.add(frag);
        }
    
        @Override
        public int getCount() {
            return fragments.size();
        }
    
        @Override
        public SherlockFragment getItem(int position) {
            return fragments.get(position);
        }
    }

    /**
     * Opens TabBarActivity with any shared image and text under request code TAB_BAR, so its
     * result reaches onActivityResult. The same "autologin" event is tracked whichever caller got
     * here, such as onStart, an access-status answer, a finished sign-in or the back key.
     */
    public void goBananas(){
        Intent intent = new Intent(this, TabBarActivity.class);
        intent.putExtra("Uri", sharedImageUri);
        intent.putExtra("Text", sharedText);
        startActivityForResult(intent, TAB_BAR);
        JSONObject properties = new JSONObject();
        try {
            properties.put("type", "mobile-android");
            properties.put("called", "mobile-android");
            properties.put("version", "1.0");
            Analytics.track("autologin", new EventProperties(properties));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void login(String email, String password){
        // Reads the GCM id directly rather than the stored "android_push" value; a null id is sent
        // as an empty string.
        String androidPushToken = GCMRegistrar.getRegistrationId(this); 
        if (androidPushToken == null){
            androidPushToken = "";
        }
        api.login(email, password, androidPushToken);
    }

    public void loginFacebook(){
        Log.d("TELVETEC", "1.loginFacebook");
        Session session = Session.getActiveSession();
        // A session neither opened nor closed, such as one just created or restored, is opened in
        // place; any other is replaced by a new active session that may show the login UI.
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
        } else {
            Session.openActiveSession(this, true, statusCallback);
        }
    }

    public void loginTwitter(){
        twitter.accessTwitter(context);
    }

    /**
     * The email comes from the login page; device language and any stored referrer_id go with it,
     * referrer_id being empty when none was saved.
     */
    public void register(){
        String email = login.getEmail();
        
        String lang = Locale.getDefault().getLanguage();
        String referrer_id = mPrefs.getString("referrer_id", "");
        api.register(email, lang, referrer_id);
    }

    public void recoverPassword(String email){
        api.recoverPassword(email);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook session first, whatever the request code, so its login
        // flow can finish.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        Log.d("TELVETEC","onActivityResult!!! requestCode: " + requestCode + " data: " + data + " session: " + Session.getActiveSession());
        // Only RESULT_OK is dispatched by request code, and any RESULT_CANCELED ends this activity
        // too; for example, TabBarActivity finishing without setting a result returns
        // RESULT_CANCELED and so also closes this screen.
        if(resultCode == Activity.RESULT_OK){
            switch(requestCode) {
                case 1000:
                    String result = data.getStringExtra("shareQueue");
                    // Expects a "shareQueue" path extra; the file is only referenced, not opened.
                    shareQueueFile = new File(result);
                    Log.d("TELVETEC", "File: " + shareQueueFile);
                    break;
                case TAB_BAR:
                    Log.d("TELVETEC", "TAB_BAR -> Finish!!!");
                    break;
                case 64206:
                case 129742:
                    Log.d("TELVETEC", "1.onActivityResult.requestCode == 64206 || requestCode == 129742 Session: " + Session.getActiveSession());
                    Session session = Session.getActiveSession();
                    session.onActivityResult(this, requestCode, resultCode, data);
                    break;
            }
        }else if(resultCode == Activity.RESULT_CANCELED){
            Log.d("TELVETEC", "Cancelled!!!");
            finish();
        }
    }
    
    /**
     * newState must be MAIN, LOGIN or FORGOT, because it is used both as the state and as the
     * pager index.
     */
    public void changeToState(int newState){
        Log.d("TELVETEC", "Change to state: " + newState);
        state = newState;
        mainViewPager.setCurrentItem(newState);
    }

    /**
     * Closes the soft keyboard attached to the given field's window.
     */
    public void hideSoftKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * A missing or unreadable "status" leaves status at 0, so the answer is treated as success,
     * and data likewise falls back to an empty object; for example {"data":{}} with type kBTYLogin
     * goes through the sign-in branch with empty data.
     */
    @Override
    public void requestSucceded(JSONObject response, Api.ApiReturnType type){
        Log.d("TELVETEC", "1.requestSucceded");
        Log.d("API","Request " + type + " succeeded!");
        Log.d("API", "Response: " + response.toString());
        int status = 0;
        try {
            status = response.getInt("status");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if(status == 0){
            JSONObject data = new JSONObject();
            if(response.has("data")){
                try {
                    data = response.getJSONObject("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            JSONArray jsonArray;
            parser = new ApiResponseParser();
            // All four sign-in answers share one path: save the account, load the limits, then
            // route to induction or the tab bar.
            if(type == Api.ApiReturnType.kBTYLogin || type == Api.ApiReturnType.kBTYRegister || type == Api.ApiReturnType.kBTYEnterFacebook || type == Api.ApiReturnType.kBTYEnterTwitter){
                Login loginData = null;
                Log.d("TELVETEC", "2.requestSucceded.LoginOrRegister");
                try {
                    loginData = parser.parseLogin(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
                // loginData stays null when parsing throws; the preferences are then left
                // unchanged, but the limits and routing below still run.
                if (loginData != null) {
                    Log.d("TELVETEC",  "Login data: " + loginData);
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putString("nick", loginData.nick);
                    editor.putString("id", loginData.userId);
                    editor.putString("name", loginData.name);
                    editor.putString("oauth_token", loginData.oauthToken);
                    editor.putString("oauth_token_secret", loginData.oauthTokenSecret);
                    editor.putInt("type", loginData.type);
                    editor.putString("profile_img", loginData.profileImage);
                    
                    Analytics.identify(loginData.userId, new Traits("name", loginData.name, "nick", loginData.nick,
                            "type", loginData.type, "gender", loginData.gender));

                    // Only the first language is kept, and only when the array is present and
                    // non-empty.
                    if(loginData.langsArray != null && loginData.langsArray.length > 0){
                        editor.putString("lang", (String) loginData.langsArray[0]);
                    }
                    editor.putString("birthday", loginData.birthday);
                    editor.putString("gender", loginData.gender);
                    
                    // commit writes synchronously, so the values are saved before any activity
                    // starts below.
                    editor.commit();
                }

                // The post and reply limits come with every sign-in answer.
                try {
                    ConstantValues.getInstance().setConstantValues(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A "bananities" list takes priority over "profile"; induction data with neither
                // key starts nothing, so the user stays on the current page with the dialog
                // dismissed.
                if(data.has("induction")){
                    JSONObject inductionData = null;
                    try {
                        inductionData = data.getJSONObject("induction").getJSONObject("data");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        // Without readable induction data the sign-in goes on to the tab bar.
                        inductionData = new JSONObject();
                        // With the empty object set above, both checks below fail after this call,
                        // so no induction screen opens as well.
                        goBananas();
                    }
                    if(inductionData.has("bananities")){
                        List<Topic> bananities = new ArrayList<Topic>();
                        try {
                            jsonArray =  inductionData.getJSONArray("bananities");
                            // A parse error stops the loop and keeps the topics read so far; the
                            // screen still opens with that partial list.
                            for (int i=0; i<jsonArray.length(); i++) {
                                JSONObject bananiti = jsonArray.getJSONObject(i);
                                bananities.add(parser.parseTelvetec(bananiti));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(this, BananitiesActivity.class);
                        intent.putParcelableArrayListExtra("bananities", (ArrayList<? extends Parcelable>) bananities);
                        
                        Log.d("TELVETEC", "Induction data: " + inductionData);
                        try {
                            // If min_bties is missing neither bound is sent; if only max_bties is
                            // missing, min_bties is already on the intent.
                            intent.putExtra("min_bties", inductionData.getInt("min_bties"));
                            intent.putExtra("max_bties", inductionData.getInt("max_bties"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        startActivity(intent);
                    }else if(inductionData.has("profile")){
                        JSONObject profile = null;
                        // Both default to 0 when the profile or its fields cannot be read.
                        int phase = 0, inductionLogin = 0;
                        try {
                            profile = inductionData.getJSONObject("profile");
                            phase = inductionData.getInt("phase");
                            inductionLogin =profile.getInt("induction_login");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Falls back to an empty User when parsing fails, so the screen still
                        // opens.
                        User user = new User();
                        try {
                            user = parser.parseUser(profile);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(this, CompleteProfileActivity.class);
                        intent.putExtra("profile", user);
                        intent.putExtra("phase", phase);
                        intent.putExtra("induction_login", inductionLogin);
                        startActivity(intent);
                    }
                }else{
                    goBananas();
                }
            }else if(type == Api.ApiReturnType.kBTYAccessStatus){
                // An access-status answer shows the landing options again and then forwards a
                // logged user to the tab bar.
                main.showMainOptions(true);
                boolean loginOpened = false;
                try {
                    loginOpened = data.getBoolean("login");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only a true flag is applied; false leaves loginEnabled as it was.
                if(loginOpened){
                    main.loginEnabled = loginOpened;
                }
                if (mPrefs.getBoolean("logged", false)) {
                    goBananas();
                }
            }else if (type == Api.ApiReturnType.kBTYRecoverPassword){
                Log.d("TELVETEC", "Response: " + response);
                // After a recovery mail, the user is moved back to the login page and the forgot
                // page's progress bar is stopped.
                Toast.makeText(this, getResources().getString(R.string.successfully_sent), Toast.LENGTH_SHORT).show();
                changeToState(LOGIN);
                Analytics.screen("Login");
                forgot.stopProgressBar(); 
            }
        } else {
            // Error answers: einfo type 1 shows the bad email or password message, otherwise the
            // message text is compared case-insensitively with the server's wording for a used
            // email, else a generic error is shown. Without a readable einfo, type stays 0 and msg
            // empty, giving the generic error.
            String message = getResources().getString(R.string.error), errorMsg = "";
            int errorType = 0;
            try {
                JSONObject einfo = response.getJSONObject("einfo");
                errorType = einfo.getInt("type");
                errorMsg =einfo.getString("msg");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            if (errorType == 1) {
                Toast.makeText(this, getResources().getString(R.string.bad_email_or_password), Toast.LENGTH_LONG).show();
            }else if(errorMsg.equalsIgnoreCase("The specified email is already used.")){
                Toast.makeText(this, getResources().getString(R.string.error_email_used), Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        // Closed after both success and error answers.
        dialog.dismiss();
    }

    @Override
    public void requestFailed(int code, Api.ApiReturnType type){
        dialog.dismiss();
        main.showMainOptions(true);
        Log.d("API","Request " + type + " failed: " + code);
        String message = getResources().getString(R.string.error);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void requestSucceded(Object response, SocialApiReturnType type) {
        Log.d("TELVETEC", "1.Social.requestSucceded");
        // The Facebook entry sends the profile's user id with the session's current access token,
        // device language, referrer_id and the stored push id; empty strings stand for missing
        // preferences.
        if (type == SocialApiReturnType.kFBProfile) {
            Log.d("TELVETEC", "2.Social.requestSucceded.kFBProfile");
            User user = (User) response;
            Session session = Session.getActiveSession();
            String lang = Locale.getDefault().getLanguage();
            String referrer_id = mPrefs.getString("referrer_id", "");
            String androidPushToken = mPrefs.getString("android_push", "");
            String userId = user.userId;
            String accessToken = session.getAccessToken();
            Log.d("API", "api: " + api);
            Log.d("API", "enterWithFacebook lang: " + lang + " referrer_id: " + referrer_id + "userId: " + userId);
            api.enterWithFacebook(userId, accessToken, lang, referrer_id, androidPushToken);
        }else if (type == SocialApiReturnType.kTWAccess){
            try{
                // Twitter access granted: the profile is requested next, and a TwitterException is
                // only printed.
                twitter.getProfile(context);
            }catch(TwitterException e){
                e.printStackTrace();
            }
        }else if(type == SocialApiReturnType.kTWProfile){
            User user = (User) response;
            String twitterId = user.userId;
            // Tokens come from preferences and are null if they were never stored.
            String twitterToken = mPrefs.getString("twitterToken", null);
            String twitterTokenSecret = mPrefs.getString("twitterTokenSecret", null);
            String lang = Locale.getDefault().getLanguage();
            String referrer_id = mPrefs.getString("referrer_id", "");
            String androidPushToken = mPrefs.getString("android_push", "");
            // Twitter entry is sent only while the login page is showing, matching the Facebook
            // callback's check.
            if(state == LOGIN){
                api.enterWithTwitter(twitterId, twitterToken, twitterTokenSecret, lang, referrer_id, androidPushToken);
            }
        }
    }

    @Override
    public void requestFailed(String string, boolean status, SocialApiReturnType type) {
        dialog.dismiss();
        String message = getResources().getString(R.string.error);
        Log.d("API", "Social Request " + type + "failed: " + string);
        // Only a non-empty failure text is shown; a null or empty one closes the dialog without
        // any toast.
        if(string != null && !string.equalsIgnoreCase("")){
            message = string;
        }
        if(string != null && !string.equalsIgnoreCase("")){
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        Log.d("TELVETEC", "Error: " + string + " type: " + type);
    }

    @Override
    public void onBackPressed() {
        // Back steps down the pages: from forgot to login, from login to landing or straight to
        // the tab bar for a logged user, and from the landing page it finishes the activity.
        switch(state){
            case LOGIN:
                main.showMainOptions(true);
                if (mPrefs.getBoolean("logged", false)) {
                    goBananas();
                }else{
                    login.showAsLogin();
                    changeToState(MAIN);
                    Analytics.screen("Landing");
                }
                break;
            case FORGOT:
                changeToState(LOGIN);
                Analytics.screen("Login");
                break;
            default:
                finish();
        }
    }
}
