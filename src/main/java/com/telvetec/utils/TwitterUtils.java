package com.telvetec.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.telvetec.api.Api;
import com.telvetec.api.SocialApiDelegate;
import com.telvetec.api.SocialApiDelegate.SocialApiReturnType;
import com.telvetec.model.Friend;
import com.telvetec.model.User;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter sign-in, profile and friends through twitter4j, pointed at the Twitter endpoints of the
 * app's server (Api.serverUrl(context) + "twitter/"). The work runs off the main thread and the
 * activity that builds it hears every answer on the main thread through its SocialApiDelegate
 * methods: kTWAccess (the AccessToken, once kept in the "twitterToken" and "twitterTokenSecret"
 * preferences), kTWProfile (a User whose userId is the Twitter id), kTWFriends and kTWFollowers
 * (a List of Long ids) and kTWUserProfile (a List of Friend). Failures come back as requestFailed
 * with Twitter's message when it gives one; "indefinitely" is true when the credentials are
 * missing or refused, so only a new sign-in helps.
 */
public class TwitterUtils {

    private static final String TAG = "TWITTER";

    /** The app's own OAuth consumer. */
    private static final String CONSUMER_KEY = "tvtAndroidClient2013";
    private static final String CONSUMER_SECRET = "Jq4vX9cLr2Wn7sKd1bZf5hTy8mPe3uGa6oNiQ0wR";
    /** Where the authorization step sends the user back; the verifier is read from it. */
    private static final String CALLBACK_URL = "bty://twittercallback";

    private static final String TOKEN_KEY = "twitterToken";
    private static final String TOKEN_SECRET_KEY = "twitterTokenSecret";

    /** users/lookup takes at most this many ids at a time. */
    private static final int LOOKUP_LIMIT = 100;

    private SocialApiDelegate delegate;
    private List<TwitterTask<?>> pendingTasks = new ArrayList<TwitterTask<?>>();

    public TwitterUtils(SocialApiDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Signs in: request token, authorization (read from the callback the server redirects to),
     * then access token, which is kept in the preferences and answered as kTWAccess.
     */
    public void accessTwitter(Context context) {
        final String baseUrl = twitterBaseUrl(context);
        final SharedPreferences prefs = prefs(context);
        start(new TwitterTask<AccessToken>(SocialApiReturnType.kTWAccess) {
            @Override
            protected AccessToken work() throws Exception {
                Twitter twitter = new TwitterFactory(configuration(baseUrl).build()).getInstance();
                RequestToken requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
                // RequestToken.getAuthorizationURL() reads twitter4j's global configuration, not
                // this one, so the address is built from the configured base.
                String verifier = authorize(baseUrl + "oauth/authorize?oauth_token="
                        + URLEncoder.encode(requestToken.getToken(), "UTF-8"));
                AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                prefs.edit()
                        .putString(TOKEN_KEY, accessToken.getToken())
                        .putString(TOKEN_SECRET_KEY, accessToken.getTokenSecret())
                        .commit();
                Log.d(TAG, "Signed in as " + accessToken.getScreenName() + " (" + accessToken.getUserId() + ")");
                return accessToken;
            }
        });
    }

    /**
     * The signed-in account (account/verify_credentials), answered as kTWProfile.
     */
    public void getProfile(Context context) throws TwitterException {
        final Twitter twitter = signedIn(context, SocialApiReturnType.kTWProfile);
        if (twitter == null) {
            return;
        }
        start(new TwitterTask<User>(SocialApiReturnType.kTWProfile) {
            @Override
            protected User work() throws Exception {
                twitter4j.User twitterUser = twitter.verifyCredentials();
                User user = new User();
                user.userId = String.valueOf(twitterUser.getId());
                user.name = twitterUser.getName();
                user.nick = twitterUser.getScreenName();
                return user;
            }
        });
    }

    /**
     * Ids of the accounts the signed-in user follows (friends/ids, every page), as kTWFriends.
     */
    public void getFriendsIds(Context context) throws TwitterException {
        final Twitter twitter = signedIn(context, SocialApiReturnType.kTWFriends);
        if (twitter == null) {
            return;
        }
        start(new TwitterTask<List<Long>>(SocialApiReturnType.kTWFriends) {
            @Override
            protected List<Long> work() throws Exception {
                List<Long> ids = new ArrayList<Long>();
                long cursor = -1;
                do {
                    IDs page = twitter.getFriendsIDs(cursor);
                    addAll(ids, page.getIDs());
                    cursor = page.hasNext() ? page.getNextCursor() : 0;
                } while (cursor != 0 && !isCancelled());
                return ids;
            }
        });
    }

    /**
     * Ids of the accounts following the signed-in user (followers/ids, every page), as
     * kTWFollowers.
     */
    public void getFollowersIds(Context context) throws TwitterException {
        final Twitter twitter = signedIn(context, SocialApiReturnType.kTWFollowers);
        if (twitter == null) {
            return;
        }
        start(new TwitterTask<List<Long>>(SocialApiReturnType.kTWFollowers) {
            @Override
            protected List<Long> work() throws Exception {
                List<Long> ids = new ArrayList<Long>();
                long cursor = -1;
                do {
                    IDs page = twitter.getFollowersIDs(cursor);
                    addAll(ids, page.getIDs());
                    cursor = page.hasNext() ? page.getNextCursor() : 0;
                } while (cursor != 0 && !isCancelled());
                return ids;
            }
        });
    }

    /**
     * The profiles of the given accounts (users/lookup, in batches), as kTWUserProfile Friends;
     * no ids give an empty list.
     */
    public void getUsersProfiles(List<Long> ids, Context context) throws TwitterException {
        final Twitter twitter = signedIn(context, SocialApiReturnType.kTWUserProfile);
        if (twitter == null) {
            return;
        }
        final List<Long> wanted = new ArrayList<Long>(ids);
        start(new TwitterTask<List<Friend>>(SocialApiReturnType.kTWUserProfile) {
            @Override
            protected List<Friend> work() throws Exception {
                List<Friend> friends = new ArrayList<Friend>();
                for (int from = 0; from < wanted.size() && !isCancelled(); from += LOOKUP_LIMIT) {
                    List<Long> batch = wanted.subList(from, Math.min(from + LOOKUP_LIMIT, wanted.size()));
                    long[] batchIds = new long[batch.size()];
                    for (int i = 0; i < batchIds.length; i++) {
                        batchIds[i] = batch.get(i);
                    }
                    for (twitter4j.User twitterUser : twitter.lookupUsers(batchIds)) {
                        Friend friend = new Friend();
                        friend.friendId = String.valueOf(twitterUser.getId());
                        friend.name = twitterUser.getName();
                        friend.pictureUrl = twitterUser.getBiggerProfileImageURL();
                        friends.add(friend);
                    }
                }
                return friends;
            }
        });
    }

    /**
     * Drops every pending request: none of them answers afterwards.
     */
    public void cancellRequest() {
        for (TwitterTask<?> task : new ArrayList<TwitterTask<?>>(pendingTasks)) {
            task.cancel(true);
        }
        pendingTasks.clear();
    }

    /**
     * Runs work() off the main thread and answers its result, or its failure, on the main thread.
     */
    private abstract class TwitterTask<Result> extends AsyncTask<Void, Void, Result> {
        private final SocialApiReturnType type;
        private Exception error;

        TwitterTask(SocialApiReturnType type) {
            this.type = type;
        }

        protected abstract Result work() throws Exception;

        @Override
        protected Result doInBackground(Void... params) {
            try {
                return work();
            } catch (Exception e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Result result) {
            pendingTasks.remove(this);
            if (error != null) {
                Log.d(TAG, "Request " + type + " failed: " + error);
                delegate.requestFailed(messageOf(error), isIndefinite(error), type);
            } else {
                delegate.requestSucceded(result, type);
            }
        }

        @Override
        protected void onCancelled() {
            pendingTasks.remove(this);
        }
    }

    private void start(TwitterTask<?> task) {
        pendingTasks.add(task);
        task.execute();
    }

    /**
     * A Twitter client signed in with the kept tokens, or null (after answering the failure) when
     * there are none.
     */
    private Twitter signedIn(Context context, SocialApiReturnType type) {
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString(TOKEN_KEY, null);
        String tokenSecret = prefs.getString(TOKEN_SECRET_KEY, null);
        if (token == null || tokenSecret == null) {
            delegate.requestFailed("Not signed in to Twitter.", true, type);
            return null;
        }
        ConfigurationBuilder builder = configuration(twitterBaseUrl(context))
                .setOAuthAccessToken(token)
                .setOAuthAccessTokenSecret(tokenSecret);
        return new TwitterFactory(builder.build()).getInstance();
    }

    private static ConfigurationBuilder configuration(String baseUrl) {
        return new ConfigurationBuilder()
                .setOAuthConsumerKey(CONSUMER_KEY)
                .setOAuthConsumerSecret(CONSUMER_SECRET)
                .setOAuthRequestTokenURL(baseUrl + "oauth/request_token")
                .setOAuthAccessTokenURL(baseUrl + "oauth/access_token")
                .setRestBaseURL(baseUrl + "1.1/");
    }

    /**
     * Opens the authorization page, which approves at once and sends the user back to the
     * callback with the verifier; the verifier is read from that redirect.
     */
    private static String authorize(String authorizationUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(authorizationUrl).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        try {
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code >= 400) {
                throw new IOException("Twitter authorization failed (HTTP " + code + ").");
            }
            String verifier = (location != null) ? queryParameter(location, "oauth_verifier") : null;
            if (verifier == null || verifier.length() == 0) {
                throw new IOException("Twitter authorization was not granted.");
            }
            return verifier;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The named parameter of an address's query.
     */
    private static String queryParameter(String address, String name) throws IOException {
        String query = address.substring(address.indexOf('?') + 1);
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && URLDecoder.decode(pair.substring(0, equals), "UTF-8").equals(name)) {
                return URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
            }
        }
        return null;
    }

    private static void addAll(List<Long> ids, long[] page) {
        for (long id : page) {
            ids.add(id);
        }
    }

    private static String messageOf(Exception error) {
        if (error instanceof TwitterException) {
            TwitterException twitterError = (TwitterException) error;
            if (twitterError.isErrorMessageAvailable()) {
                return twitterError.getErrorMessage();
            }
            if (twitterError.getCause() != null) {
                return twitterError.getCause().getMessage();
            }
            if (twitterError.getStatusCode() > 0) {
                return "Twitter request failed (HTTP " + twitterError.getStatusCode() + ").";
            }
        }
        return error.getMessage();
    }

    private static boolean isIndefinite(Exception error) {
        return error instanceof TwitterException
                && ((TwitterException) error).getStatusCode() == TwitterException.UNAUTHORIZED;
    }

    private static String twitterBaseUrl(Context context) {
        return Api.serverUrl(context) + "twitter/";
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
    }
}
