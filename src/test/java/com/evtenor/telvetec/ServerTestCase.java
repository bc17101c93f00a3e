package com.evtenor.telvetec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ReplacementServer;

/** Starts the replacement server on a free port and points the app's "server_url" setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
    protected ReplacementServer server;

    @Before
    public void startServer() {
        server = ReplacementServer.start(0);
        prefs().edit().putString("server_url", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A wall, replies or profile page whose one post entry fails to parse: its type is no number. */
    protected static JSONObject brokenPostPage() throws JSONException {
        return new JSONObject("{\"status\":0,\"data\":[{\"id\":\"9\",\"type\":\"text\"}]}");
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences((String) null, Context.MODE_PRIVATE);
    }

    /** Runs the main looper (and Picasso's delayed messages) until the condition holds, at most 10 s. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** The first TextView under root that shows exactly this text, or null. */
    protected static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
