/*
 * Drives MainActivity with Robolectric from its landing page into the email login and register
 * form and the password recovery page. Each test checks which activity an answer starts, what ends
 * up in the shared preferences, and which toast appears. openLoginPage builds a fresh activity and
 * clicks the login or register button, which both put it in the LOGIN state. submit fills the form
 * and clicks its button, and the tests then wait through waitFor for the started intent or the
 * toast, because neither is present right after the click.
 */
package com.evtenor.telvetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.telvetec.api.Api;
import com.telvetec.induction.BananitiesActivity;
import com.telvetec.model.Topic;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The landing page, email login, email register and password recovery, against the replacement server. */
public class SignInTest extends ServerTestCase {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startShowsLandingPageAndWritesScreenshot() throws Exception {
        // basedir falls back to the working directory when it is unset.
        File png = new File(System.getProperty("basedir", "."), "target/start.png");
        // Deleting first means the length check at the end passes only if launch writes the
        // screenshot anew; a missing file just makes delete return false.
        png.delete();
        MainActivity activity = StartApp.launch();
        // MAIN, LOGIN and FORGOT are page indices, compared here with the view pager's current
        // item.
        assertEquals(activity.MAIN, activity.mainViewPager.getCurrentItem());
        View landing = activity.main.getView();
        assertEquals(View.VISIBLE, landing.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.VISIBLE, landing.findViewById(R.id.register_button).getVisibility());
        assertTrue(png.length() > 0);
    }

    @Test
    public void emailLoginStoresSessionAndOpensTabBar() throws Exception {
        MainActivity activity = openLoginPage(false);
        submit(activity, "ana@example.com", "secret1");
        Intent next = waitForStart(activity);
        assertEquals(TabBarActivity.class.getName(), next.getComponent().getClassName());
        // Every profile field of the answer is stored, including the numeric account type, whose 0
        // default would show a missing key.
        assertEquals("ana", prefs().getString("nick", null));
        assertEquals(server.userId("ana"), prefs().getString("id", null));
        assertEquals("Ana Lopez", prefs().getString("name", null));
        assertEquals(210, prefs().getInt("type", 0));
        assertTrue(prefs().getString("oauth_token", "").length() > 0);
        assertTrue(prefs().getString("oauth_token_secret", "").length() > 0);

        // A sign-in answer whose induction entry has no data goes on to the tab bar.
        activity.requestSucceded(new JSONObject("{\"status\":0,\"data\":{\"induction\":{}}}"), Api.ApiReturnType.kBTYLogin);
        // getNextStartedActivity consumes each intent it returns, so this reads only the intent
        // started by the direct requestSucceded call.
        assertEquals(TabBarActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsBadEmailOrPassword() throws Exception {
        final MainActivity activity = openLoginPage(false);
        submit(activity, "ana@example.com", "wrong-password");
        waitForToast(activity.getString(R.string.bad_email_or_password));
        // Null means the rejected login started nothing; the token check shows no session was
        // stored either.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(prefs().getString("oauth_token", null));
    }

    @Test
    public void registerStartsInductionWithOfferedTopics() throws Exception {
        MainActivity activity = openLoginPage(true);
        // A null password leaves the password field as it is, which is how the register form is
        // sent here.
        submit(activity, "new.user@example.com", null);
        Intent next = waitForStart(activity);
        assertEquals(BananitiesActivity.class.getName(), next.getComponent().getClassName());
        // The topics come back as a parcelable list under the "bananities" extra.
        ArrayList<Topic> topics = next.getParcelableArrayListExtra("bananities");
        assertEquals(8, topics.size());
        // The -1 defaults tell a missing extra apart from a real bound.
        assertEquals(3, next.getIntExtra("min_bties", -1));
        assertEquals(10, next.getIntExtra("max_bties", -1));
        assertTrue(prefs().getString("oauth_token", "").length() > 0);
    }

    @Test
    public void registerWithUsedEmailShowsItsToast() throws Exception {
        MainActivity activity = openLoginPage(true);
        submit(activity, "ana@example.com", null);
        waitForToast(activity.getString(R.string.error_email_used));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void passwordRecoveryReturnsToLoginPage() throws Exception {
        MainActivity activity = openLoginPage(false);
        activity.login.getView().findViewById(R.id.getpass_text).performClick();
        assertEquals(activity.FORGOT, activity.state);
        View forgot = activity.forgot.getView();
        EditText email = (EditText) forgot.findViewById(R.id.forgotemail_edit);

        email.setText("not an email");
        forgot.findViewById(R.id.send_button).performClick();
        // Nothing is awaited here, so the sleep and the looper idle give any request time to
        // finish before the test checks that no toast appeared.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Robolectric clears toasts between tests, so null means the invalid address showed none
        // and the page stayed on FORGOT.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(activity.FORGOT, activity.state);

        email.setText("ana@example.com");
        forgot.findViewById(R.id.send_button).performClick();
        waitForToast(activity.getString(R.string.successfully_sent));
        // A successful send moves both the state and the pager back to the login page.
        assertEquals(activity.LOGIN, activity.state);
        assertEquals(activity.LOGIN, activity.mainViewPager.getCurrentItem());
    }

    private MainActivity openLoginPage(boolean register) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during setup so the landing fragment's view exists before it is
        // searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.main.getView().findViewById(register ? R.id.register_button : R.id.login_button).performClick();
        // Runs the click's posted work before the state is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(activity.LOGIN, activity.state);
        return activity;
    }

    private static void submit(MainActivity activity, String email, String password) {
        // The login page serves both login and register, so the same field ids are used for both.
        View page = activity.login.getView();
        ((EditText) page.findViewById(R.id.email_edittext)).setText(email);
        if (password != null) {
            ((EditText) page.findViewById(R.id.password_edittext)).setText(password);
        }
        page.findViewById(R.id.login_button).performClick();
    }

    private static Intent waitForStart(final MainActivity activity) throws Exception {
        // The one-element array lets the lambda keep the intent it fetched; the condition both
        // fetches and tests, so a consumed intent is not lost.
        final Intent[] started = new Intent[1];
        waitFor("an activity to start", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void waitForToast(final String text) throws Exception {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
