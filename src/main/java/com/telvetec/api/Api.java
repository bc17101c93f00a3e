/*
 * Turns each server call into a path, a tag and key/value pairs. Reads go through get as a query
 * string, and writes go through post as form pairs with an optional JPEG file; both hand the
 * request to the one Network this object owns. Network reports back through networkRequestSucceded
 * or networkRequestFailed, and those pass the JSON or the code on to the ApiDelegate unchanged,
 * together with the same ApiReturnType. The base URL is read when an Api is built and kept in a
 * static field that the picture URL helpers share.
 */
package com.telvetec.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.evtenor.telvetec.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The calls of the app's server. Each call builds its URL and parameters, runs it through Network
 * (OAuth-signed GET or multipart POST) and reports the answer to the delegate with its
 * ApiReturnType. The server's base URL is the "server_url" preference, or R.string.server_url.
 */
public class Api implements Network.NetworkDelegate {

    /**
     * Receives every answer this Api gets, tagged with the ApiReturnType of the call that asked
     * for it.
     */
    public interface ApiDelegate {
        void requestSucceded(JSONObject json, ApiReturnType type);
        void requestFailed(int code, ApiReturnType type);
    }

    /**
     * Tags each request so that one delegate can tell answers apart. Several calls share a tag:
     * all four induction "next" calls report kBTYInductionNext.
     */
    public static enum ApiReturnType {
        kBTYLogin, kBTYRegister, kBTYRecoverPassword, kBTYAccessStatus, kBTYLogout,
        kBTYEnterFacebook, kBTYEnterTwitter, kBTYConnectAccountFacebook, kBTYConnectAccountTwitter,
        kBTYInductionNext, kBTYCancelInduction, kBTYRelatedTags,
        kBTYWall, kBTYUserWall, kBTYTelvetecWall, kBTYUserProfile, kBTYTelvetecProfile,
        kBTYVoteComment, kBTYDeleteComment, kBTYReshakeComment, kBTYReplies, kBTYNewPost, kBTYNewReply,
        kBTYSetFollowing, kBTYSetRelation, kBTYSetFeeling, kBTYFollowedBananities, kBTYFavoriteOfUsers,
        kBTYNotifications, kBTYUnreadedNotifications, kBTYSearchTelvetec, kBTYSearchUSer,
        kBTYSettings, kBTYSocialSettings, kBTYSetSettings
    }

    /**
     * Handed to Network with the signature method when this Api is built; Network uses them to
     * sign requests.
     */
    private static final String CONSUMER_KEY = "telvetec-android";
    private static final String CONSUMER_SECRET = "c0nsum3r-s3cr3t";
    private static final String SIGNATURE_METHOD = "HMAC-SHA1";

    /** Base URL of the last Api built, for the static picture URLs. */
    private static String baseUrl;

    /**
     * The delegate is the only receiver of results, and network is created once per Api, so
     * cancelNetworkRequest acts on this Api's own Network.
     */
    private ApiDelegate delegate;
    private Context context;
    private Network network;

    /**
     * Building an Api also overwrites the static baseUrl. The picture URL helpers read that field,
     * so an Api must have been built before they are called, and they follow the most recently
     * built one.
     */
    public Api(ApiDelegate delegate, Context context) {
        this.delegate = delegate;
        this.context = context;
        baseUrl = serverUrl(context);
        network = new Network(context, CONSUMER_KEY, CONSUMER_SECRET, SIGNATURE_METHOD, this);
    }

    /** The server's base URL, ending in "/". */
    public static String serverUrl(Context context) {
        // Reads the same preference file, opened with a null name, that resetSessionParameters
        // clears.
        String url = context.getSharedPreferences((String) null, Context.MODE_PRIVATE).getString("server_url", null);
        if (url == null) {
            url = context.getString(R.string.server_url);
        }
        // Makes sure paths such as "wall" join with exactly one slash: a stored value ending in
        // "v1" gets "/" added, and one already ending in "/" is kept as it is.
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * The name is percent-encoded with Uri.encode, so a name with spaces still gives a valid
     * query. The size goes in as a decimal number.
     */
    public static String getUserPictureURL(String pictureName, int size) {
        return baseUrl + "img/user?name=" + Uri.encode(pictureName) + "&size=" + size;
    }

    public static String getTelvetecPictureURL(String pictureName, int size) {
        return baseUrl + "img/bananity?name=" + Uri.encode(pictureName) + "&size=" + size;
    }

    /**
     * Both callbacks forward as they are, so the delegate sees the same type that was passed to
     * get or post.
     */
    @Override
    public void networkRequestSucceded(JSONObject json, ApiReturnType returnType) {
        delegate.requestSucceded(json, returnType);
    }

    @Override
    public void networkRequestFailed(int result, ApiReturnType returnType) {
        delegate.requestFailed(result, returnType);
    }

    public void cancelNetworkRequest() {
        network.cancelNetworkRequest();
    }

    /** Forgets the signed-in user: tokens, profile and the "logged" flag. */
    public void resetSessionParameters() {
        // Removes the session keys one by one and leaves any other preference, such as
        // "server_url", in place.
        SharedPreferences.Editor editor = context.getSharedPreferences((String) null, Context.MODE_PRIVATE).edit();
        for (String key : new String[] {"oauth_token", "oauth_token_secret", "nick", "id", "name", "type",
                "profile_img", "lang", "birthday", "gender", "logged", "twitterToken", "twitterTokenSecret",
                "facebook_access_token"}) {
            editor.remove(key);
        }
        // commit writes synchronously, so the keys are gone by the time this method returns.
        editor.commit();
    }

    /**
     * query alternates key and value and must hold an even number of strings; with an odd count,
     * query[i + 1] throws ArrayIndexOutOfBoundsException. Only values are encoded. For example,
     * get("user/wall", t, "id", "7", "page", "2") builds baseUrl + "user/wall?id=7&page=2".
     */
    private void get(String path, ApiReturnType type, String... query) {
        StringBuilder url = new StringBuilder(baseUrl).append(path);
        for (int i = 0; i < query.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(query[i]).append('=').append(Uri.encode(query[i + 1]));
        }
        network.startNetworkRequestGet(url.toString(), type, true);
    }

    /**
     * params pair up the same way as in get, but nothing is encoded here. A null value is still
     * added as a pair, and what is sent for it is up to Network.
     */
    private void post(String path, ApiReturnType type, boolean oauth, File file, String... params) {
        List<NameValuePair> values = new ArrayList<NameValuePair>();
        for (int i = 0; i < params.length; i += 2) {
            values.add(new BasicNameValuePair(params[i], params[i + 1]));
        }
        // The URL carries no query string; every parameter travels in values.
        network.startNetworkRequestPost(baseUrl + path, type, values, oauth, file);
    }

    /** Writes the picture to a JPEG file in the cache folder, for the "image" part of a POST. */
    private File jpegFile(Bitmap picture) {
        // Without a picture there is no file, and post receives null.
        if (picture == null) {
            return null;
        }
        // Always uses the same name in the cache folder, so each upload overwrites the file of the
        // one before.
        File file = new File(context.getCacheDir(), "upload.jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Compressed at JPEG quality 90 out of 100.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            Log.d("API", "Picture not written: " + e);
            return null;
        }
        return file;
    }

    /**
     * Maps true to "1", false to "0" and null to null, so a missing setting stays absent instead
     * of turning into "0".
     */
    private static String flag(Boolean value) {
        return value == null ? null : (value ? "1" : "0");
    }

    // Sign-in

    public void login(String email, String password, String androidPush) {
        // Sign-in calls pass oauth false, because there is no session token yet. From logout
        // onwards every post passes true.
        post("user/login", ApiReturnType.kBTYLogin, false, null,
                "email", email, "password", password, "android_push", androidPush);
    }

    public void register(String email, String lang, String referrerId) {
        post("user/register", ApiReturnType.kBTYRegister, false, null,
                "email", email, "lang", lang, "referrer_id", referrerId);
    }

    public void recoverPassword(String email) {
        post("user/recover", ApiReturnType.kBTYRecoverPassword, false, null, "email", email);
    }

    public void enterWithFacebook(String facebookId, String accessToken, String lang, String referrerId, String androidPush) {
        post("user/facebook", ApiReturnType.kBTYEnterFacebook, false, null, "facebook_id", facebookId,
                "token", accessToken, "lang", lang, "referrer_id", referrerId, "android_push", androidPush);
    }

    public void enterWithTwitter(String twitterId, String token, String tokenSecret, String lang, String referrerId, String androidPush) {
        post("user/twitter", ApiReturnType.kBTYEnterTwitter, false, null, "twitter_id", twitterId,
                "token", token, "token_secret", tokenSecret, "lang", lang, "referrer_id", referrerId,
                "android_push", androidPush);
    }

    public void logout(String androidPush) {
        post("user/logout", ApiReturnType.kBTYLogout, true, null, "android_push", androidPush);
    }

    // Induction

    public void nextFromInterests(String categoryId, List<String> bananitiesIds, String text) {
        // The id lists go as a single JSON text parameter made by network.toJson.
        post("induction/interests", ApiReturnType.kBTYInductionNext, true, null, "category_id", categoryId,
                "bananities", network.toJson(bananitiesIds), "text", text);
    }

    public void nextFromUsers(List<String> usersIds) {
        post("induction/users", ApiReturnType.kBTYInductionNext, true, null, "users", network.toJson(usersIds));
    }

    public void nextFromFriends(List<String> friendsIds) {
        post("induction/friends", ApiReturnType.kBTYInductionNext, true, null, "friends", network.toJson(friendsIds));
    }

    public void nextFromCompleteProfile(String nick, String name, String email, String password, Bitmap picture) {
        post("induction/profile", ApiReturnType.kBTYInductionNext, true, jpegFile(picture),
                "nick", nick, "name", name, "email", email, "password", password);
    }

    public void cancelInduction() {
        // Sends no parameters, so post gets an empty pair list.
        post("induction/cancel", ApiReturnType.kBTYCancelInduction, true, null);
    }

    public void getRelatedTags(String bananityId) {
        get("bananity/related", ApiReturnType.kBTYRelatedTags, "id", bananityId);
    }

    // Walls and posts

    public void getWall(int page) {
        get("wall", ApiReturnType.kBTYWall, "page", String.valueOf(page));
    }

    public void getWallForUser(String userId, int page) {
        get("user/wall", ApiReturnType.kBTYUserWall, "id", userId, "page", String.valueOf(page));
    }

    public void getTelvetecWall(String bananityId, int page) {
        get("bananity/wall", ApiReturnType.kBTYTelvetecWall, "id", bananityId, "page", String.valueOf(page));
    }

    public void voteComment(String postId, int vote) {
        // vote is sent as its decimal string; setFollowing and setRelationWithUser send their ints
        // the same way.
        post("post/vote", ApiReturnType.kBTYVoteComment, true, null, "id", postId, "vote", String.valueOf(vote));
    }

    public void deleteComment(String postId) {
        post("post/delete", ApiReturnType.kBTYDeleteComment, true, null, "id", postId);
    }

    public void getReplies(String postId, int page) {
        get("post/replies", ApiReturnType.kBTYReplies, "id", postId, "page", String.valueOf(page));
    }

    /**
     * The text carries its topics as "#[id;title];" and its users as "@id;"; the picture (or null)
     * goes as the post's image, and the flags say whether it is also shared on Facebook and Twitter.
     */
    public void newPost(String text, File picture, boolean facebook, boolean twitter) {
        // The picture is already a File here, so it goes through without jpegFile. The booleans
        // are boxed and sent as "1" or "0".
        post("post/new", ApiReturnType.kBTYNewPost, true, picture,
                "text", text, "fb", flag(facebook), "tw", flag(twitter));
    }

    public void replyPost(String postId, String text) {
        post("post/reply", ApiReturnType.kBTYNewReply, true, null, "id", postId, "text", text);
    }

    // Topics and users

    public void getTelvetecProfile(String bananityId) {
        get("bananity/profile", ApiReturnType.kBTYTelvetecProfile, "id", bananityId);
    }

    public void getUserProfileWithNick(String nick) {
        get("user/profile", ApiReturnType.kBTYUserProfile, "nick", nick);
    }

    /** follow 1 follows the topic, 0 unfollows (or unblocks) it; block 1 blocks it. */
    public void setFollowing(int follow, String bananityId, int block) {
        post("bananity/follow", ApiReturnType.kBTYSetFollowing, true, null,
                "id", bananityId, "follow", String.valueOf(follow), "block", String.valueOf(block));
    }

    /** relation 1 makes the user a favourite, 0 undoes it (or unblocks); block 1 blocks the user. */
    public void setRelationWithUser(int relation, String userId, int block) {
        post("user/relation", ApiReturnType.kBTYSetRelation, true, null,
                "id", userId, "relation", String.valueOf(relation), "block", String.valueOf(block));
    }

    public void getFollowedBananities(String userId, int page) {
        get("user/bananities", ApiReturnType.kBTYFollowedBananities, "id", userId, "page", String.valueOf(page));
    }

    public void getFavoriteOfUsers(String userId, int page) {
        get("user/favoriters", ApiReturnType.kBTYFavoriteOfUsers, "id", userId, "page", String.valueOf(page));
    }

    public void searchBananities(String text, int page) {
        get("search/bananities", ApiReturnType.kBTYSearchTelvetec, "q", text, "page", String.valueOf(page));
    }

    public void searchUsers(String text, int page) {
        get("search/users", ApiReturnType.kBTYSearchUSer, "q", text, "page", String.valueOf(page));
    }

    // Notifications

    public void getNotifications(int page) {
        get("notifications", ApiReturnType.kBTYNotifications, "page", String.valueOf(page));
    }

    /**
     * Called with no query pairs, so the URL gets no "?".
     */
    public void getUnreadNotifications() {
        get("notifications/unread", ApiReturnType.kBTYUnreadedNotifications);
    }

    // Settings

    public void getSettings() {
        get("settings", ApiReturnType.kBTYSettings);
    }

    public void getSocialSettings() {
        get("settings/social", ApiReturnType.kBTYSocialSettings);
    }

    /**
     * Sends only what is not null: the eight notification flags (keys such as "mail_follow"), the
     * description, the picture, or the old and new passwords.
     */
    public void setSettingsWithNewUserConfiguration(Map<String, Boolean> notifications, String description,
            Bitmap picture, String oldPassword, String newPassword) {
        // Notification flags come first, in the map's iteration order, and a null flag keeps its
        // key with a null value. The other three pairs are always added, even when their values
        // are null. For example, {"mail_follow": true} with description "hi" gives mail_follow=1,
        // about_me=hi, old_password=null and new_password=null.
        List<String> params = new ArrayList<String>();
        if (notifications != null) {
            for (Map.Entry<String, Boolean> entry : notifications.entrySet()) {
                params.add(entry.getKey());
                params.add(flag(entry.getValue()));
            }
        }
        params.add("about_me");
        params.add(description);
        params.add("old_password");
        params.add(oldPassword);
        params.add("new_password");
        params.add(newPassword);
        // The list is turned back into the varargs form that post pairs up.
        post("settings/update", ApiReturnType.kBTYSetSettings, true, jpegFile(picture),
                params.toArray(new String[params.size()]));
    }

    public void connectWithFacebook(String facebookId, String accessToken, boolean publish) {
        // publish is sent as "1" or "0".
        post("settings/facebook", ApiReturnType.kBTYConnectAccountFacebook, true, null,
                "facebook_id", facebookId, "token", accessToken, "publish", flag(publish));
    }

    public void connectWithTwitter(String twitterId, String token, String tokenSecret) {
        // The Twitter token and secret are sent as plain form values next to the Twitter id.
        post("settings/twitter", ApiReturnType.kBTYConnectAccountTwitter, true, null,
                "twitter_id", twitterId, "token", token, "token_secret", tokenSecret);
    }
}
