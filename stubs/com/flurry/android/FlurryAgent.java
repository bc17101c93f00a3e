// Stand-in for the Flurry Analytics SDK: logs each call with android.util.Log and sends nothing.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void logEvent(String eventId) {
        Log.d(TAG, "logEvent " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        Log.d(TAG, "logEvent " + eventId + " " + parameters + (timed ? " (timed)" : ""));
    }

    public static void endTimedEvent(String eventId) {
        Log.d(TAG, "endTimedEvent " + eventId);
    }
}
