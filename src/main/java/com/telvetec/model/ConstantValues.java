/*
 * Keeps post and reply length limits and a minimum hashtag count in one shared instance. The
 * built-in defaults apply until setConstantValues overwrites them from a JSON object with a limits
 * section.
 */
package com.telvetec.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ConstantValues {

    private static ConstantValues INSTANCE = new ConstantValues();

    public int POST_MIN_LENGTH = 10;
    public int POST_MAX_LENGTH = 3000;
    public int POST_MIN_HASHTAGS = 1;
    public int REPLY_MIN_LENGTH = 6;
    public int REPLY_MAX_LENGTH = 400;


    /**
     * get unique instance
     */
    public static ConstantValues getInstance() {
        return INSTANCE;
    }

    /**
     * Reads limits.post and limits.reply in turn. A missing key throws JSONException partway
     * through, so fields assigned before it are updated and the rest keep their old values.
     */
    public void setConstantValues(JSONObject object) throws JSONException {
        POST_MIN_LENGTH = object.getJSONObject("limits").getJSONObject("post").getInt("MIN_LENGTH");
        POST_MAX_LENGTH =  object.getJSONObject("limits").getJSONObject("post").getInt("MAX_LENGTH");
        POST_MIN_HASHTAGS = object.getJSONObject("limits").getJSONObject("post").getInt("MIN_HASHTAGS");

        REPLY_MIN_LENGTH = object.getJSONObject("limits").getJSONObject("reply").getInt("MIN_LENGTH");
        REPLY_MAX_LENGTH = object.getJSONObject("limits").getJSONObject("reply").getInt("MAX_LENGTH");

        Log.d("TELVETEC","POST_MIN_LENGTH: "+POST_MIN_LENGTH);
    }
}
