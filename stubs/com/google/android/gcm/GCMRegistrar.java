// Stand-in for the Google Cloud Messaging client library (gcm.jar): no Google service is asked.
// register() makes up a registration id, keeps it in a SharedPreferences file of the app and
// delivers the REGISTRATION intent to the app's GCMIntentService through GCMBroadcastReceiver,
// as Google's service would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String TAG = "GCMRegistrar";
    private static final String PREFS = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** Every device this stand-in runs on is suitable. */
    public static void checkDevice(Context context) {
        Log.d(TAG, "checkDevice: ok");
    }

    /** Logs only: the receiver and service are declared in the app's manifest. */
    public static void checkManifest(Context context) {
        Log.d(TAG, "checkManifest: " + context.getPackageName());
    }

    public static void register(Context context, String... senderIds) {
        String regId = "standin-" + UUID.randomUUID().toString();
        Log.d(TAG, "register " + java.util.Arrays.toString(senderIds) + " -> " + regId);
        setRegistrationId(context, regId);
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.addCategory(context.getPackageName());
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
        new GCMBroadcastReceiver().onReceive(context.getApplicationContext(), intent);
    }

    /** The stored registration id, or "" while the device is not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
    }

    /** Nothing to release: this stand-in keeps no receiver of its own. */
    public static void onDestroy(Context context) {
        Log.d(TAG, "onDestroy");
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(KEY_REG_ID, regId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
