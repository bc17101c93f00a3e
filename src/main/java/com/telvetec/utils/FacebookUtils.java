package com.telvetec.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.telvetec.api.SocialApiDelegate;
import com.telvetec.api.SocialApiDelegate.SocialApiReturnType;
import com.telvetec.model.Friend;
import com.telvetec.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Facebook sign-in, profile and friends for the activity that builds it, which hears every answer
 * through its SocialApiDelegate methods on the main thread: kFBAccess (the opened Session),
 * kFBProfile (a User whose userId is the Facebook id) and kFBFriends (a List of Friend).
 * Failures come back as requestFailed with the error's message, or with none when the user
 * cancelled; "indefinitely" is true when no Facebook session could be had at all.
 * The session's token is kept in the "facebook_access_token" preference.
 */
public class FacebookUtils {

    private static final String TAG = "FACEBOOK";

    private SocialApiDelegate delegate;
    private List<RequestAsyncTask> pendingRequests = new ArrayList<RequestAsyncTask>();
    private Session pendingSession;
    private Session.StatusCallback pendingCallback;

    public FacebookUtils(SocialApiDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Signs in to Facebook (opening the active session when it is not opened yet) and answers
     * kFBAccess with the opened session.
     */
    public void accessFacebook(Context context) {
        openSession(context, SocialApiReturnType.kFBAccess, new OpenedAction() {
            @Override
            public void run(Session session) {
                delegate.requestSucceded(session, SocialApiReturnType.kFBAccess);
            }
        });
    }

    public void getFacebookProfile(Context context) {
        getFacebookProfile(Session.getActiveSession(), context);
    }

    /**
     * Asks for the signed-in user ("me") and answers kFBProfile with it as a User.
     */
    public void getFacebookProfile(Session session, Context context) {
        if (session == null || !session.isOpened()) {
            delegate.requestFailed("Facebook session is not open.", true, SocialApiReturnType.kFBProfile);
            return;
        }
        saveToken(context, session);
        final RequestAsyncTask[] task = new RequestAsyncTask[1];
        task[0] = Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser graphUser, Response response) {
                pendingRequests.remove(task[0]);
                if (graphUser == null) {
                    failed(response, SocialApiReturnType.kFBProfile);
                    return;
                }
                User user = new User();
                user.userId = graphUser.getId();
                user.name = graphUser.getName();
                user.nick = graphUser.getUsername();
                Log.d(TAG, "Profile: " + user);
                delegate.requestSucceded(user, SocialApiReturnType.kFBProfile);
            }
        }).executeAsync();
        pendingRequests.add(task[0]);
    }

    /**
     * Asks for the signed-in user's friends, signing in first when needed, and answers kFBFriends
     * with them as Friends (id, name and picture address).
     */
    public void getFacebookFriends() {
        Context context = (delegate instanceof Context) ? (Context) delegate : null;
        openSession(context, SocialApiReturnType.kFBFriends, new OpenedAction() {
            @Override
            public void run(Session session) {
                requestFriends(session);
            }
        });
    }

    /**
     * Drops every pending sign-in and request: none of them answers afterwards.
     */
    public void cancellRequest() {
        for (RequestAsyncTask task : pendingRequests) {
            task.cancel(true);
        }
        pendingRequests.clear();
        forgetPendingSession();
    }

    private void requestFriends(Session session) {
        final RequestAsyncTask[] task = new RequestAsyncTask[1];
        task[0] = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
            @Override
            public void onCompleted(List<GraphUser> users, Response response) {
                pendingRequests.remove(task[0]);
                if (users == null) {
                    failed(response, SocialApiReturnType.kFBFriends);
                    return;
                }
                List<Friend> friends = new ArrayList<Friend>();
                for (GraphUser graphUser : users) {
                    Friend friend = new Friend();
                    friend.friendId = graphUser.getId();
                    friend.name = graphUser.getName();
                    friend.pictureUrl = pictureUrl(graphUser);
                    friends.add(friend);
                }
                delegate.requestSucceded(friends, SocialApiReturnType.kFBFriends);
            }
        }).executeAsync();
        pendingRequests.add(task[0]);
    }

    private interface OpenedAction {
        void run(Session session);
    }

    /**
     * Runs the action with the active session once it is opened, opening it (or a new one when it
     * is missing or closed) on the given activity when needed.
     */
    private void openSession(final Context context, final SocialApiReturnType type, final OpenedAction action) {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            saveToken(context, session);
            action.run(session);
            return;
        }
        if (!(context instanceof Activity)) {
            delegate.requestFailed("Facebook sign-in needs an activity.", true, type);
            return;
        }
        if (session == null || session.isClosed()) {
            session = new Session(context);
            Session.setActiveSession(session);
        }
        forgetPendingSession();
        pendingSession = session;
        pendingCallback = new Session.StatusCallback() {
            @Override
            public void call(Session openedSession, SessionState state, Exception exception) {
                if (exception != null) {
                    forgetPendingSession();
                    if (exception instanceof FacebookOperationCanceledException) {
                        delegate.requestFailed(null, true, type);
                    } else {
                        delegate.requestFailed(exception.getMessage(), true, type);
                    }
                } else if (openedSession.isOpened()) {
                    forgetPendingSession();
                    saveToken(context, openedSession);
                    action.run(openedSession);
                } else if (state.isClosed()) {
                    forgetPendingSession();
                    delegate.requestFailed(null, true, type);
                }
            }
        };
        session.openForRead(new Session.OpenRequest((Activity) context).setCallback(pendingCallback));
    }

    private void forgetPendingSession() {
        if (pendingSession != null) {
            pendingSession.removeCallback(pendingCallback);
        }
        pendingSession = null;
        pendingCallback = null;
    }

    private void failed(Response response, SocialApiReturnType type) {
        FacebookRequestError error = (response != null) ? response.getError() : null;
        String message = (error != null) ? error.getErrorMessage() : null;
        Log.d(TAG, "Request " + type + " failed: " + message);
        delegate.requestFailed(message, false, type);
    }

    private static String pictureUrl(GraphUser graphUser) {
        JSONObject picture = graphUser.getInnerJSONObject().optJSONObject("picture");
        JSONObject data = (picture != null) ? picture.optJSONObject("data") : null;
        return (data != null) ? data.optString("url", null) : null;
    }

    private static void saveToken(Context context, Session session) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
        prefs.edit().putString("facebook_access_token", session.getAccessToken()).commit();
    }
}
