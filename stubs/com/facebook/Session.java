// Stand-in for the Facebook SDK (sign-in service): plain replacement written from the app's calls.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * A Facebook session that opens without a network: openForRead moves it to OPENED at once with a
 * generated access token, and the status callbacks are then called on the main thread. The token
 * is kept in the stand-in's own preferences, so a later Session(Context) starts as
 * CREATED_TOKEN_LOADED, as after a real earlier sign-in.
 */
public class Session {

    private static final String TOKEN_CACHE = "com.facebook.standin.TokenCache";
    private static final String TOKEN_KEY = "access_token";
    private static final String SAVED_STATE = "com.facebook.standin.Session.state";
    private static final String SAVED_TOKEN = "com.facebook.standin.Session.token";
    private static final String TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final Object LOCK = new Object();
    private static Session activeSession;

    private final Context context;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state;
    private String accessToken;

    /**
     * Called on the main thread each time the session changes state.
     */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /**
     * What openForRead is asked to do; only its callback matters to the stand-in.
     */
    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback statusCallback) {
            this.callback = statusCallback;
            return this;
        }

        StatusCallback getCallback() {
            return callback;
        }
    }

    public Session(Context context) {
        this.context = (context != null && context.getApplicationContext() != null)
                ? context.getApplicationContext() : context;
        accessToken = tokenCache().getString(TOKEN_KEY, null);
        state = (accessToken != null) ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
    }

    public static Session getActiveSession() {
        synchronized (LOCK) {
            return activeSession;
        }
    }

    public static void setActiveSession(Session session) {
        synchronized (LOCK) {
            activeSession = session;
        }
    }

    /**
     * Rebuilds a session written by saveSession, or answers null when the bundle holds none.
     */
    public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy,
            StatusCallback callback, Bundle bundle) {
        if (bundle == null || bundle.getString(SAVED_STATE) == null) {
            return null;
        }
        Session session = new Session(context);
        session.state = SessionState.valueOf(bundle.getString(SAVED_STATE));
        session.accessToken = bundle.getString(SAVED_TOKEN);
        if (callback != null) {
            session.addCallback(callback);
        }
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session == null || bundle == null) {
            return;
        }
        synchronized (session) {
            bundle.putString(SAVED_STATE, session.state.name());
            bundle.putString(SAVED_TOKEN, session.accessToken);
        }
    }

    /**
     * Makes a new active session and opens it when the login UI is allowed or a token is kept;
     * answers the session it opened, else null.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            StatusCallback callback) {
        Session session = new Session(activity);
        if (allowLoginUI || session.getState() == SessionState.CREATED_TOKEN_LOADED) {
            setActiveSession(session);
            session.openForRead(new OpenRequest(activity).setCallback(callback));
            return session;
        }
        return null;
    }

    /**
     * Signs in at once: the session becomes OPENED with a token (the kept one, else a new one) and
     * the callbacks, the request's included, are called on the main thread.
     */
    public void openForRead(OpenRequest openRequest) {
        synchronized (this) {
            if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
                throw new UnsupportedOperationException(
                        "Session: an attempt was made to open a session that has already been opened.");
            }
            if (openRequest != null && openRequest.getCallback() != null) {
                addCallback(openRequest.getCallback());
            }
            if (accessToken == null) {
                accessToken = generateToken();
            }
            state = SessionState.OPENED;
        }
        tokenCache().edit().putString(TOKEN_KEY, accessToken).commit();
        postStateChange(SessionState.OPENED, null);
    }

    public final synchronized SessionState getState() {
        return state;
    }

    public final synchronized boolean isOpened() {
        return state.isOpened();
    }

    public final synchronized boolean isClosed() {
        return state.isClosed();
    }

    public final synchronized String getAccessToken() {
        return accessToken;
    }

    public final void addCallback(StatusCallback callback) {
        synchronized (callbacks) {
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    public final void removeCallback(StatusCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    /**
     * The stand-in never starts a login activity, so no result is ever its own.
     */
    public final boolean onActivityResult(Activity currentActivity, int requestCode,
            int resultCode, Intent data) {
        return false;
    }

    Context getContext() {
        return context;
    }

    @Override
    public String toString() {
        return "{Session state:" + state + ", token:" + (accessToken == null ? "null" : "ACCESS_TOKEN_REMOVED") + "}";
    }

    /**
     * Each callback registered now is called, on the main thread, unless it has been removed by
     * then.
     */
    private void postStateChange(final SessionState newState, final Exception exception) {
        final List<StatusCallback> toCall;
        synchronized (callbacks) {
            toCall = new ArrayList<StatusCallback>(callbacks);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : toCall) {
                    boolean registered;
                    synchronized (callbacks) {
                        registered = callbacks.contains(callback);
                    }
                    if (registered) {
                        callback.call(Session.this, newState, exception);
                    }
                }
            }
        });
    }

    private SharedPreferences tokenCache() {
        return context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
    }

    private static String generateToken() {
        SecureRandom random = new SecureRandom();
        StringBuilder token = new StringBuilder("SI");
        for (int i = 0; i < 62; i++) {
            token.append(TOKEN_CHARS.charAt(random.nextInt(TOKEN_CHARS.length())));
        }
        return token.toString();
    }
}
