/*
 * Exercises the Facebook and Twitter paths. Sign-in from the login page first creates an account
 * and then finds it again, and each network can be connected from SettingsActivity. Leaving
 * InviteFriendsActivity while its friend requests are pending is tested, and so are the failure
 * and cancel paths of MainActivity's sign-in dialog. Before each test the active Facebook Session
 * is cleared, so a session left by an earlier test cannot change the outcome. SocialSettings is a
 * shared instance that the tests read and change directly between screens.
 */
package com.evtenor.telvetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.telvetec.api.SocialApiDelegate;
import com.telvetec.induction.BananitiesActivity;
import com.telvetec.induction.InviteFriendsActivity;
import com.telvetec.model.SocialSettings;
import com.telvetec.utils.TwitterUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import twitter4j.auth.AccessToken;

/** Facebook and Twitter: sign-in, connecting accounts in settings, friends lists, failures. */
public class SocialTest extends ServerTestCase {

    @Before
    public void noFacebookSession() {
        // Without this a session from an earlier test would remain the active one.
        Session.setActiveSession(null);
    }

    @Test
    public void facebookSignInCreatesThenFindsTheAccount() throws Exception {
        // The arguments are the nick and numeric account type expected for a newly created
        // Facebook account.
        signInTwice(R.id.facebooklogin_button, "fb1000042110", 220);
        // The stored Facebook token must equal the one held by the active Session.
        assertEquals(Session.getActiveSession().getAccessToken(), prefs().getString("facebook_access_token", null));
    }

    @Test
    public void twitterSignInCreatesThenFindsTheAccount() throws Exception {
        signInTwice(R.id.twitterlogin_button, "tw2900000001", 230);
        // The stored token must begin with the digits from the nick followed by a dash.
        assertTrue(prefs().getString("twitterToken", "").startsWith("2900000001-"));
        assertTrue(prefs().getString("twitterTokenSecret", "").length() > 0);
    }

    @Test
    public void connectInSettingsOpensSocialSettingsThenShowsConnected() throws Exception {
        SearchTest.signIn("ana@example.com", "secret1");
        int[] rows = {R.id.facebook_layout, R.id.twitter_layout};
        // Type 0 is Facebook and 1 is Twitter; the index picks both the settings row and the
        // expected "type" extra.
        for (int type = 0; type < 2; type++) {
            SocialSettings social = SocialSettings.getInstance();
            // Connecting resets the network's share flags, so one starts off.
            social.setFacebookPost(false);
            social.setTwitterPost(false);
            SettingsActivity settings = openSettings();
            settings.findViewById(rows[type]).performClick();
            final ShadowActivity shadow = shadowOf(settings);
            final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
            // The row opens SocialSettingsActivity for a result, so the test polls the for-result
            // queue rather than plain started intents.
            waitFor("social settings", () -> (started[0] = shadow.getNextStartedActivityForResult()) != null);
            assertEquals(SocialSettingsActivity.class.getName(), started[0].intent.getComponent().getClassName());
            assertEquals(type, started[0].intent.getIntExtra("type", -1));
            // The flag was set to false just before, so true here shows the click itself turned
            // sharing on.
            assertTrue(type == 0 ? social.isFacebookPost() : social.isTwitterPost());

            // A second SettingsActivity reads the state again; it must show the network as
            // connected and with sharing still on.
            settings = openSettings();
            assertTrue(type == 0 ? social.isFacebookConnected() : social.isTwitterConnected());
            assertTrue(type == 0 ? social.isFacebookPost() : social.isTwitterPost());
            ImageView icon = (ImageView) settings.findViewById(type == 0 ? R.id.facebook_image : R.id.twitter_image);
            // getCreatedFromResId identifies which drawable resource the icon was built from.
            assertEquals(type == 0 ? R.drawable.s_facebook : R.drawable.s_twitter,
                    shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void backCancelsPendingFriendsRequests() throws Exception {
        // Tokens are stored first, so the Twitter friends request has something to sign with.
        twitterTokens();
        for (String method : new String[] {"Facebook", "Twitter"}) {
            InviteFriendsActivity invite = openInvite(method);
            // Back is pressed before anything has answered, because openInvite only creates the
            // activity.
            invite.onBackPressed();
            assertTrue(invite.isFinishing());
            long end = System.currentTimeMillis() + 1500;
            // A clock condition makes waitFor act as a pause of one and a half seconds.
            waitFor("a while", () -> System.currentTimeMillis() > end);
            // After the pause the progress must still show and the list stay hidden, so no answer
            // arriving during that time filled the finishing screen.
            assertEquals(View.VISIBLE, invite.findViewById(R.id.progress).getVisibility());
            assertEquals(View.GONE, invite.findViewById(R.id.list_people).getVisibility());
        }
    }

    @Test
    public void failedSignInShowsItsMessageAndDismissesTheDialog() throws Exception {
        final MainActivity activity = openLoginPage();
        // server_url is pointed at a port on the local machine that refuses connections, so the
        // Twitter sign-in fails with that error.
        prefs().edit().putString("server_url", "http://127.0.0.1:1/").commit();
        activity.login.getView().findViewById(R.id.twitterlogin_button).performClick();
        // The dialog shows right after the click and must be dismissed once the failure toast
        // appears.
        assertTrue(activity.dialog.isShowing());
        waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("refused"));
        assertFalse(activity.dialog.isShowing());

        // A cancelled sign-in has no message: no toast, but the dialog goes too.
        ShadowToast.reset();
        activity.dialog.show();
        // A null message with the indefinitely flag set is how the cancelled case is fed to
        // requestFailed.
        activity.requestFailed(null, true, SocialApiDelegate.SocialApiReturnType.kFBAccess);
        assertFalse(activity.dialog.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** A new account starts the induction; once it is done, signing in again finds it and opens the tab bar. */
    private void signInTwice(int button, String nick, int type) throws Exception {
        MainActivity activity = openLoginPage();
        activity.login.getView().findViewById(button).performClick();
        assertEquals(BananitiesActivity.class.getName(), waitForStart(activity).getComponent().getClassName());
        // The dialog must be gone once the next screen has started.
        assertFalse(activity.dialog.isShowing());
        assertEquals(nick, prefs().getString("nick", null));
        assertEquals(type, prefs().getInt("type", 0));
        // The id is kept so the second sign-in can be shown to reach the same account.
        String id = prefs().getString("id", null);
        // Completing the induction profile on the server makes the second sign-in land on the tab
        // bar instead of the induction.
        server.call(prefs().getString("oauth_token", null), "POST induction/profile", "nick", nick,
                "email", nick + "@example.com");

        activity = openLoginPage();
        activity.login.getView().findViewById(button).performClick();
        assertEquals(TabBarActivity.class.getName(), waitForStart(activity).getComponent().getClassName());
        assertEquals(id, prefs().getString("id", null));
        assertTrue(prefs().getString("oauth_token", "").length() > 0);
    }

    private static MainActivity openLoginPage() {
        // Unlike the email tests' version, this one does not check the state after the click.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.main.getView().findViewById(R.id.login_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent waitForStart(final MainActivity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor("an activity to start", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static SettingsActivity openSettings() throws Exception {
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The scroll view's visibility is the sign that the settings content has been shown.
        waitFor("settings", () -> settings.findViewById(R.id.settings_scrollview).getVisibility() == View.VISIBLE);
        return settings;
    }

    /** Only created: nothing has been answered yet. */
    private static InviteFriendsActivity openInvite(String method) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InviteFriendsActivity.class)
                .putExtra("RegisterMethod", method);
        // Only create() runs, so the activity is never started or resumed.
        return Robolectric.buildActivity(InviteFriendsActivity.class, intent).create().get();
    }

    static void assertFriends(InviteFriendsActivity invite, String... names) throws Exception {
        // assertFriends waits for the list to become visible. It then checks that the progress is
        // gone and that the header is formatted with 0. Finally it checks one row per expected
        // name, in order.
        final ListView list = (ListView) invite.findViewById(R.id.list_people);
        waitFor("the friends", () -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, invite.findViewById(R.id.progress).getVisibility());
        assertEquals(invite.getString(R.string.invite_friends, 0),
                ((TextView) invite.findViewById(R.id.invitefriends_text)).getText().toString());
        assertEquals(names.length, list.getAdapter().getCount());
        // Rows exist only once laid out, and pictures load later, so both conditions are polled
        // together.
        waitFor("the rows and pictures", () -> {
            if (list.getChildCount() < names.length) {
                return false;
            }
            for (int i = 0; i < names.length; i++) {
                ImageView picture = (ImageView) list.getChildAt(i).findViewById(R.id.friend_picture);
                // The drawable is compared by simple class name, so the check does not refer to
                // the class itself.
                if (!picture.getDrawable().getClass().getSimpleName().equals("PicassoDrawable")) {
                    return false;
                }
            }
            return true;
        });
        for (int i = 0; i < names.length; i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.friend_name);
            assertEquals(names[i], name.getText().toString());
        }
    }

    /** Signs in to Twitter through TwitterUtils, which leaves the tokens in the prefs. */
    private static void twitterTokens() throws Exception {
        // The array holds either the failure message or the result; whichever is non-null first
        // ends the wait.
        final Object[] answer = new Object[1];
        new TwitterUtils(new SocialApiDelegate() {
            public void requestFailed(String message, boolean indefinitely, SocialApiReturnType type) {
                answer[0] = message;
            }

            public void requestSucceded(Object result, SocialApiReturnType type) {
                answer[0] = result;
            }
        }).accessTwitter(RuntimeEnvironment.getApplication());
        waitFor("Twitter tokens", () -> answer[0] != null);
        // The answer's string is the assertion message, so a failure message shows up in the test
        // report.
        assertTrue(String.valueOf(answer[0]), answer[0] instanceof AccessToken);
        assertNotNull(prefs().getString("twitterToken", null));
    }
}
