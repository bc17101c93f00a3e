// Stand-in for the Google Cloud Messaging client library's GCMBroadcastReceiver: hands each
// REGISTRATION or RECEIVE intent, with the same contents, to the service <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "GCMBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
        Log.d(TAG, "onReceive " + intent.getAction() + " -> " + service.getComponent());
        try {
            context.startService(service);
        } catch (IllegalStateException e) {
            // Android 8+ refuses to start a service for an app in the background.
            Log.w(TAG, "could not start GCMIntentService: " + e.getMessage());
        }
    }
}
