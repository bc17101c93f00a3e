/*
 * Holds the current user's Facebook and Twitter link state and per-network switches for posting,
 * voting and following, in one shared instance. setValues refreshes them from a server JSON
 * response, and each reset method turns all of one network's switches back on. Plain getters and
 * setters let callers read or change single flags. Every flag starts false.
 */
package com.telvetec.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialSettings {

    private static SocialSettings INSTANCE = new SocialSettings();

    /**
     * get unique instance
     */
    public static SocialSettings getInstance() {
        return INSTANCE;
    }

    /**
     * Twitter has no token flag; only its connection state and the three switches are tracked.
     */
    private boolean twitterConnected = false;
    private boolean twitterPost = false;
    private boolean twitterVote = false;
    private boolean twitterFollow = false;

    private boolean facebookConnected = false;
    private boolean facebookTokenBroken = false;
    private boolean facebookPost = false;
    private boolean facebookVote = false;
    private boolean facebookFollow = false;

    private SocialSettings() {
    }

    /**
     * Expects a data object. When a network key is absent, that network is marked disconnected but
     * its switches keep their previous values. getBoolean throws JSONException if post, vote_post
     * or follow is missing, which can leave the Facebook fields updated and the Twitter fields
     * not.
     */
    public void setValues(JSONObject json) throws JSONException {
        JSONObject socials = json.getJSONObject("data");

        if (socials.has("fb")) {
            JSONObject fb = socials.getJSONObject("fb");
            this.facebookConnected = true;

            // Only the presence of token_expired matters, not its value. When the key is absent,
            // the flag keeps whatever value it had before.
            if (fb.has("token_expired")) {
                this.facebookTokenBroken = true;
            }

            this.facebookPost = fb.getBoolean("post");
            this.facebookVote = fb.getBoolean("vote_post");
            this.facebookFollow = fb.getBoolean("follow");

        } else {
            this.facebookConnected = false;
        }

        if (socials.has("tw")) {
            JSONObject tw = socials.getJSONObject("tw");
            this.twitterConnected = true;
            this.twitterPost = tw.getBoolean("post");
            this.twitterVote = tw.getBoolean("vote_post");
            this.twitterFollow = tw.getBoolean("follow");

        } else {
            this.twitterConnected = false;
        }
    }

    /**
     * Sets all three Facebook switches to true and leaves facebookConnected and
     * facebookTokenBroken as they are.
     */
    public void resetFacebookSettings(){
        this.facebookPost = true;
        this.facebookVote = true;
        this.facebookFollow = true;
    }

    /**
     * Works like resetFacebookSettings for the three Twitter switches and leaves twitterConnected
     * as it is.
     */
    public void resetTwitterSettings(){
        this.twitterPost = true;
        this.twitterVote = true;
        this.twitterFollow = true;
    }

    public boolean isTwitterConnected() {
        return twitterConnected;
    }

    public void setTwitterConnected(boolean twitterConnected) {
        this.twitterConnected = twitterConnected;
    }

    public boolean isTwitterPost() {
        return twitterPost;
    }

    public void setTwitterPost(boolean twitterPost) {
        this.twitterPost = twitterPost;
    }

    public boolean isTwitterVote() {
        return twitterVote;
    }

    public void setTwitterVote(boolean twitterVote) {
        this.twitterVote = twitterVote;
    }

    public boolean isTwitterFollow() {
        return twitterFollow;
    }

    public void setTwitterFollow(boolean twitterFollow) {
        this.twitterFollow = twitterFollow;
    }

    public boolean isFacebookConnected() {
        return facebookConnected;
    }

    public void setFacebookConnected(boolean facebookConnected) {
        this.facebookConnected = facebookConnected;
    }

    public boolean isFacebookTokenBroken() {
        return facebookTokenBroken;
    }

    public void setFacebookTokenBroken(boolean facebookTokenBroken) {
        this.facebookTokenBroken = facebookTokenBroken;
    }

    public boolean isFacebookPost() {
        return facebookPost;
    }

    public void setFacebookPost(boolean facebookPost) {
        this.facebookPost = facebookPost;
    }

    public boolean isFacebookVote() {
        return facebookVote;
    }

    public void setFacebookVote(boolean facebookVote) {
        this.facebookVote = facebookVote;
    }

    public boolean isFacebookFollow() {
        return facebookFollow;
    }

    public void setFacebookFollow(boolean facebookFollow) {
        this.facebookFollow = facebookFollow;
    }
}
