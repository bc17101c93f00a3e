// Stand-in for the Segment.io Android analytics client: logs each call with android.util.Log and
// sends nothing.
package io.segment.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import io.segment.android.models.EventProperties;
import io.segment.android.models.Traits;

/**
 * Unlike Segment's client, which sends calls to its service, each method here only logs one debug
 * line.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void onCreate(Context context) {
        Log.d(TAG, "onCreate " + context.getClass().getName());
    }

    public static void activityStart(Activity activity) {
        Log.d(TAG, "activityStart " + activity.getClass().getName());
    }

    public static void activityStop(Activity activity) {
        Log.d(TAG, "activityStop " + activity.getClass().getName());
    }

    public static void screen(String name) {
        Log.d(TAG, "screen " + name);
    }

    public static void track(String event, EventProperties properties) {
        Log.d(TAG, "track " + event + " " + properties);
    }

    public static void identify(String userId, Traits traits) {
        Log.d(TAG, "identify " + userId + " " + traits);
    }
}
