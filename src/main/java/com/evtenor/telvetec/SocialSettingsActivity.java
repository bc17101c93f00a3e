package com.evtenor.telvetec;

import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telvetec.api.Api;
import com.telvetec.model.SocialSettings;
import com.telvetec.utils.InterfaceUtils;

import io.segment.android.Analytics;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Lets the user pick what is shared on one connected network: posts, loved posts and followed
 * topics. The "type" extra is 0 for Facebook and 1 for Twitter. No result is set: SettingsActivity
 * starts this screen with its DESCRIPTION request code and would read an OK as a new description.
 */
public class SocialSettingsActivity extends SherlockFragmentActivity implements Api.ApiDelegate {

    public static final int FACEBOOK = 0;
    public static final int TWITTER = 1;

    private int type;
    private Api api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.onCreate(this);
        setContentView(R.layout.activity_social_settings);
        api = new Api(this, this);

        // A missing type extra defaults to 0, which is FACEBOOK.
        type = getIntent().getIntExtra("type", FACEBOOK);
        if (type == TWITTER) {
            setTitle(getString(R.string.socialsettings_twitter));
        } else {
            setTitle(getString(R.string.socialsettings_facebook));
        }

        TextView explanationText = (TextView) findViewById(R.id.socialsettings_text);
        final CheckBox postCheckBox = (CheckBox) findViewById(R.id.socialpost_checkbox);
        final CheckBox voteCheckBox = (CheckBox) findViewById(R.id.socialvote_checkbox);
        final CheckBox followCheckBox = (CheckBox) findViewById(R.id.socialfollow_checkbox);

        final SocialSettings socialSettings = SocialSettings.getInstance();

        // The boxes start from the shared SocialSettings instance, which SettingsActivity filled
        // from the server.
        if (type == TWITTER) {
            postCheckBox.setChecked(socialSettings.isTwitterPost());
            voteCheckBox.setChecked(socialSettings.isTwitterVote());
            followCheckBox.setChecked(socialSettings.isTwitterFollow());
        } else {
            postCheckBox.setChecked(socialSettings.isFacebookPost());
            voteCheckBox.setChecked(socialSettings.isFacebookVote());
            followCheckBox.setChecked(socialSettings.isFacebookFollow());
        }

        // Each box writes straight back to SocialSettings, as PostSocialShareActivity does, and
        // the network's three flags are sent to the server, since SettingsActivity reloads them
        // from there when it resumes. The listeners are set after the initial state so that
        // showing it changes nothing.
        postCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (type == TWITTER) {
                    socialSettings.setTwitterPost(isChecked);
                } else {
                    socialSettings.setFacebookPost(isChecked);
                }
                sendSocialSettings();
            }
        });

        voteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (type == TWITTER) {
                    socialSettings.setTwitterVote(isChecked);
                } else {
                    socialSettings.setFacebookVote(isChecked);
                }
                sendSocialSettings();
            }
        });

        followCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (type == TWITTER) {
                    socialSettings.setTwitterFollow(isChecked);
                } else {
                    socialSettings.setFacebookFollow(isChecked);
                }
                sendSocialSettings();
            }
        });

        InterfaceUtils.setRobotoLight(getAssets(), explanationText);
        InterfaceUtils.setRobotoLight(getAssets(), postCheckBox);
        InterfaceUtils.setRobotoLight(getAssets(), voteCheckBox);
        InterfaceUtils.setRobotoLight(getAssets(), followCheckBox);
    }

    /**
     * Sends this network's three flags ("fb_post", "fb_vote_post", "fb_follow", or the "tw_" ones)
     * through the settings update, which takes them next to the notification flags.
     */
    private void sendSocialSettings() {
        SocialSettings socialSettings = SocialSettings.getInstance();
        HashMap<String, Boolean> socialStates = new HashMap<String, Boolean>();
        if (type == TWITTER) {
            socialStates.put("tw_post", socialSettings.isTwitterPost());
            socialStates.put("tw_vote_post", socialSettings.isTwitterVote());
            socialStates.put("tw_follow", socialSettings.isTwitterFollow());
        } else {
            socialStates.put("fb_post", socialSettings.isFacebookPost());
            socialStates.put("fb_vote_post", socialSettings.isFacebookVote());
            socialStates.put("fb_follow", socialSettings.isFacebookFollow());
        }
        api.setSettingsWithNewUserConfiguration(socialStates, null, null, null, null);
    }

    @Override
    public void requestSucceded(JSONObject result, Api.ApiReturnType returnType) {
        Log.d("API", "Request " + returnType + " succeeded!");
        // An answer carrying "einfo" is an error, as in SettingsActivity.
        if (result.has("einfo")) {
            Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void requestFailed(int errorCode, Api.ApiReturnType returnType) {
        Log.d("API", "Request " + returnType + " failed: " + errorCode);
        Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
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
        Analytics.screen(type == TWITTER ? "Twitter Settings" : "Facebook Settings");
    }
}
