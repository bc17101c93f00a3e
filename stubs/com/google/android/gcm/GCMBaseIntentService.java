// Stand-in for the Google Cloud Messaging client library's GCMBaseIntentService: an IntentService
// that dispatches the REGISTRATION and RECEIVE intents to the app's callbacks. The registration id
// it is given is stored (or cleared) through GCMRegistrar; nothing is retried.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public abstract class GCMBaseIntentService extends IntentService {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String TAG = "GCMBaseIntentService";

    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + Arrays.toString(senderIds));
        this.senderIds = senderIds;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
        Log.d(TAG, "onDeletedMessages " + total);
    }

    /** Called for SERVICE_NOT_AVAILABLE; returning true would ask for a retry (none is made here). */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    /**
     * No wake lock is taken or released here, unlike the library, whose receiver holds one until
     * this method has finished.
     */
    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        Log.d(TAG, "onHandleIntent " + action + " senders " + Arrays.toString(senderIds));
        if (ACTION_REGISTRATION.equals(action)) {
            String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            String unregistered = intent.getStringExtra("unregistered");
            String error = intent.getStringExtra("error");
            if (regId != null) {
                GCMRegistrar.setRegistrationId(context, regId);
                onRegistered(context, regId);
            } else if (unregistered != null) {
                String old = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, old);
            } else if (error != null) {
                if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                    Log.d(TAG, "recoverable error, retry asked: " + onRecoverableError(context, error));
                } else {
                    onError(context, error);
                }
            }
        } else if (ACTION_RECEIVE.equals(action)) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                String total = intent.getStringExtra("total_deleted");
                int count = 0;
                try {
                    count = total == null ? 0 : Integer.parseInt(total);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "bad total_deleted: " + total);
                }
                onDeletedMessages(context, count);
            } else {
                onMessage(context, intent);
            }
        }
    }
}
