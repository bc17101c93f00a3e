/*
 * Drives the induction that follows registration, from the landing page through topics, suggested
 * users, profile completion and the social friends screen, using Robolectric against the server
 * held by ServerTestCase. Each test reaches its step through a chain of helpers: startTopics signs
 * in from MainActivity, usersStep follows three topics and returns the users intent, and
 * profileStep presses that step's menu item. The signIn field picks which two buttons startTopics
 * taps, so changing it redirects every later chain in the same test. Server state is read by
 * reflection through account and field, and steps that wait on a server answer go through waitFor
 * or waitForStart.
 */
package com.evtenor.telvetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvetec.induction.BananitiesActivity;
import com.telvetec.induction.CompleteProfileActivity;
import com.telvetec.induction.InviteFriendsActivity;
import com.telvetec.induction.LegalTermsActivity;
import com.telvetec.induction.UsersActivity;
import com.telvetec.api.Api;
import com.facebook.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The induction after registering (topics, suggested users, profile, cancel, legal terms), against the replacement server. */
public class InductionTest extends ServerTestCase {

    @Test
    public void pickTopicsAcrossRelatedPagesThenServerStoresFollows() throws Exception {
        // Each test signs up with its own email, so accounts and follows on the server do not mix
        // between tests.
        BananitiesActivity topics = startTopics("topics@example.com");
        ViewPager pager = (ViewPager) topics.findViewById(R.id.view_pager);
        // Only the follow button is tapped here; tapping the row itself opens the related page
        // instead.
        follow(page(topics, null), "#bananas");
        // Tapping the row's body, not its follow button, moves the pager to a page of topics
        // related to #bananas.
        row(page(topics, null), "#bananas").performClick();
        // The related page is ready only when the pager sits on index 1, a page with a #bananas
        // header exists and its list has loaded #fruit.
        waitFor("the related page", () -> pager.getCurrentItem() == 1 && page(topics, "#bananas") != null
                && findText(page(topics, "#bananas"), "#fruit") != null);
        View related = page(topics, "#bananas");
        // #music is not among #bananas' related topics, so the related page lists a subset and not
        // the whole catalogue.
        assertNull(findText(related, "#music"));
        follow(related, "#fruit");

        // Two topics are followed, so the dialog reports one left to go (the "%i" placeholder
        // becomes 1) and no activity starts.
        topics.findViewById(R.id.next_image).performClick();
        assertEquals(topics.getString(R.string.left_to_go).replace("%i", "1"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(topics).getNextStartedActivity());

        // The related page's header bar acts as its back control and returns the pager to page 0.
        related.findViewById(R.id.secondaryheader_layout).performClick();
        assertEquals(0, pager.getCurrentItem());
        // The first page's rows are rebound on the main looper, so the follow state from the
        // related page shows only after idling.
        idle();
        // #fruit, followed on the related page, shows followed here and a tap drops it once.
        CompoundButton fruit = (CompoundButton) row(page(topics, null), "#fruit").findViewById(R.id.follow_button);
        assertTrue(fruit.isChecked());
        fruit.performClick();
        // selectedTopics is static and shared by both pages; unfollowing #fruit leaves only
        // #bananas in it.
        assertEquals(1, BananitiesActivity.selectedTopics.size());
        fruit.performClick();
        follow(page(topics, null), "#cooking");
        topics.findViewById(R.id.next_image).performClick();
        // With three topics followed, Next goes to UsersActivity of the USERS type with two
        // suggested users.
        Intent next = waitForStart(topics);
        assertEquals(UsersActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(UsersActivity.USERS, next.getIntExtra("type", -1));
        assertEquals(2, next.getParcelableArrayListExtra("users").size());
        // The server's account keeps followed topics as a map keyed by topic id, and its keys must
        // be exactly the three followed here.
        Map<?, ?> followed = (Map<?, ?>) field(account("topics@example.com"), "topics");
        assertEquals(Set.of(server.topicId("bananas"), server.topicId("fruit"), server.topicId("cooking")),
                followed.keySet());
    }

    @Test
    public void suggestedUsersKeepFollowedCheckedAndServerStoresRelations() throws Exception {
        // A first pass follows ana; registering again restarts the unfinished induction, where she is followed.
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class, usersStep("users@example.com")).setup().get();
        // Rows come from a server answer, so the list is waited for before any row is looked up.
        waitFor("the users list", () -> findText(users.getWindow().getDecorView(), "@ana") != null);
        usersRow(users, "@ana").performClick();
        // The seed sets no minimum, so Next with one user followed goes straight on to the profile
        // step.
        pressMenu(users);
        assertEquals(CompleteProfileActivity.class.getName(), waitForStart(users).getComponent().getClassName());

        // The seed asks for no users at all; two are asked here to reach the warning.
        Intent again = usersStep("users@example.com").putExtra("min_elements", 2);
        UsersActivity second = Robolectric.buildActivity(UsersActivity.class, again).setup().get();
        waitFor("the users list", () -> findText(second.getWindow().getDecorView(), "@ana") != null);
        TextView count = (TextView) second.findViewById(R.id.usersselected_text);
        CompoundButton ana = usersRow(second, "@ana"), followAll = (CompoundButton) second.findViewById(R.id.followall_button);
        // A user already followed on the server comes back checked and disabled, so she cannot be
        // dropped on this pass.
        assertTrue(ana.isChecked());
        assertFalse(ana.isEnabled());
        assertFalse(usersRow(second, "@admin").isChecked());
        // The counter starts at 1 because the locked, followed user counts as selected.
        assertEquals("1 selected", count.getText().toString());

        // Follow all checks every row, which brings the count to 2.
        followAll.performClick();
        idle();
        assertEquals("2 selected", count.getText().toString());
        assertTrue(usersRow(second, "@admin").isChecked());
        // The second tap unchecks only the rows that are not locked, so ana stays checked and the
        // count goes back to 1.
        followAll.performClick();
        idle();
        assertEquals("1 selected", count.getText().toString());
        assertTrue(usersRow(second, "@ana").isChecked());
        assertFalse(usersRow(second, "@admin").isChecked());

        // With min_elements 2 and one selected, the menu item shows the "one left to go" dialog
        // and starts nothing.
        pressMenu(second);
        assertEquals(second.getString(R.string.left_to_go).replace("%i", "1"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(second).getNextStartedActivity());
        usersRow(second, "@admin").performClick();
        pressMenu(second);
        Intent next = waitForStart(second);
        assertEquals(CompleteProfileActivity.class.getName(), next.getComponent().getClassName());
        // The server's favorites set must end up holding exactly the two followed user ids.
        assertEquals(Set.of(server.userId("ana"), server.userId("admin")),
                field(account("users@example.com"), "favorites"));

        // An answer with friends opens the friends step with its limits.
        second.requestSucceded(new JSONObject("{\"status\":0,\"data\":{\"phase\":3,\"friends\":[],\"min_elements\":1,"
                + "\"max_elements\":5}}"), Api.ApiReturnType.kBTYInductionNext);
        Intent friends = shadowOf(second).getNextStartedActivity();
        assertEquals(UsersActivity.FRIENDS, friends.getIntExtra("type", -1));
        // The min_elements and max_elements of the answer reach the friends intent unchanged.
        assertEquals(1, friends.getIntExtra("min_elements", 0));
        assertEquals(5, friends.getIntExtra("max_elements", 0));
    }

    @Test
    public void completeProfileChecksFieldsThenStoresLoginAndOpensWall() throws Exception {
        CompleteProfileActivity profile = profileStep("profile@example.com");
        EditText nick = (EditText) profile.findViewById(R.id.nick_edittext);
        EditText email = (EditText) profile.findViewById(R.id.email_edittext);
        EditText password = (EditText) profile.findViewById(R.id.password_edittext);
        // The email typed at registration is filled in, and the nick starts empty for the user to
        // choose.
        assertEquals("profile@example.com", email.getText().toString());
        assertEquals("", nick.getText().toString());
        assertTrue(nick.isEnabled() && password.isEnabled());
        // The token saved at registration is kept to check afterwards that completing the profile
        // does not replace it.
        String token = prefs().getString("oauth_token", null);

        // These checks run before any server call, so go can read each error toast as soon as it
        // is shown: "ab" is under the minimum of 3 and the 17-letter nick is over the maximum of
        // 16.
        assertEquals(profile.getString(R.string.error_nick_too_short).replace("%i", "3"), go(profile, "ab", "secret9"));
        assertEquals(profile.getString(R.string.error_nick_too_long).replace("%i", "16"),
                go(profile, "abcdefghijklmnopq", "secret9"));
        // A space makes a nick invalid even when its length is within range.
        assertEquals(profile.getString(R.string.error_invalid_nick), go(profile, "new user", "secret9"));
        // A 3-character password is under the minimum of 6.
        assertEquals(profile.getString(R.string.error_password_too_short).replace("%i", "6"), go(profile, "newbie", "123"));
        email.setText("not an email");
        // A malformed email gets the generic error message rather than an email-specific one.
        assertEquals(profile.getString(R.string.error), go(profile, "newbie", "secret9"));

        // The admin seed account already has this email; the server rejects it in its answer, so
        // the toast is waited for instead of read from go.
        email.setText("admin@example.com");
        go(profile, "newbie", "secret9");
        waitForToast(profile.getString(R.string.email_used));
        email.setText("profile@example.com");
        // The nick ana is taken by a seed account, which the server also reports through a later
        // toast.
        go(profile, "ana", "secret9");
        waitForToast(profile.getString(R.string.nick_used));

        // The permission is granted in advance so the camera button starts the capture intent
        // instead of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent camera = choosePicture(profile, R.id.camera_button);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The picture is answered at the EXTRA_OUTPUT uri the app chose for the camera to write
        // to.
        pictureResult(profile, camera, (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Intent gallery = choosePicture(profile, R.id.gallery_button);
        pictureResult(profile, gallery, Uri.parse("content://media/external/images/media/77"));

        go(profile, "newbie", "secret9");
        Intent next = waitForStart(profile);
        assertEquals(TabBarActivity.class.getName(), next.getComponent().getClassName());
        // An email registration starts only the tab bar, with no friends screen stacked over it.
        assertNull(shadowOf(profile).getNextStartedActivity());
        String id = server.userId("newbie");
        assertEquals(id, prefs().getString("id", null));
        assertEquals("newbie", prefs().getString("nick", null));
        assertEquals(210, prefs().getInt("type", 0));
        // The profile image name is derived from the new user's id, for example "user-42.jpg" for
        // id 42.
        assertEquals("user-" + id + ".jpg", prefs().getString("profile_img", null));
        assertEquals("en", prefs().getString("lang", null));
        assertEquals(token, prefs().getString("oauth_token", null));
        // The server account now holds the password entered on this step.
        assertEquals("secret9", field(account("profile@example.com"), "password"));

        // The tab bar is built from the intent the profile step started, and the wall counts as
        // loaded once login is flagged in prefs and its building text is hidden.
        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class, next).setup().get();
        waitFor("the wall's posts", () -> prefs().getBoolean("logged", false)
                && tabs.wall.getView().findViewById(R.id.buildingwall_text).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void facebookOrTwitterRegistrationShowsTheFriendsOverTheTabBar() throws Exception {
        // The active Facebook session is cleared so state from another test cannot carry into this
        // registration.
        Session.setActiveSession(null);
        // A null email in profileStep leaves the email field empty, and the second button signs in
        // through Facebook.
        signIn = new int[] {R.id.login_button, R.id.facebooklogin_button};
        InviteFriendsActivity invite = friendsAfter(profileStep(null), "Facebook");
        // The invite list must show the friends the server provides for a Facebook registration.
        SocialTest.assertFriends(invite, "Alex Moreno", "Jamie Clarke", "Taylor Brooks");
        // Back on the friends screen finishes it, which leaves the tab bar underneath.
        invite.onBackPressed();
        assertTrue(invite.isFinishing());

        // Session parameters from the Facebook run are reset before Twitter signs up in the same
        // test.
        new Api(null, RuntimeEnvironment.getApplication()).resetSessionParameters();
        Session.setActiveSession(null);
        signIn = new int[] {R.id.login_button, R.id.twitterlogin_button};
        SocialTest.assertFriends(friendsAfter(profileStep(null), "Twitter"), "Priya Nair", "Omar Haddad", "Lena Fischer");
    }

    /** "Go!" on the profile step: the tab bar opens, then the friends list over it (seen first: the latest). */
    private static InviteFriendsActivity friendsAfter(CompleteProfileActivity profile, String method) throws Exception {
        ((EditText) profile.findViewById(R.id.email_edittext)).setText(method + "@example.com");
        // The nick is derived from the method, for example "facebookfan" for "Facebook".
        go(profile, method.toLowerCase() + "fan", "secret9");
        // Started activities come back latest first, so the friends intent is taken before the tab
        // bar's.
        Intent invite = waitForStart(profile);
        assertEquals(method, invite.getStringExtra("RegisterMethod"));
        assertEquals(TabBarActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        return Robolectric.buildActivity(InviteFriendsActivity.class, invite).setup().get();
    }

    @Test
    public void backOnFirstTopicsPageCancelsInduction() throws Exception {
        BananitiesActivity topics = startTopics("cancel@example.com");
        for (String name : new String[] {"#bananas", "#fruit", "#cooking"}) {
            follow(page(topics, null), name);
        }
        topics.findViewById(R.id.next_image).performClick();
        waitForStart(topics);
        // After the topics step is finished, the server account is at phase 2.
        assertEquals(2, field(account("cancel@example.com"), "phase"));

        row(page(topics, null), "#bananas").performClick();
        ViewPager pager = (ViewPager) topics.findViewById(R.id.view_pager);
        waitFor("the related page", () -> pager.getCurrentItem() == 1);
        // The first back press only leaves the related page and keeps the activity open.
        topics.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(topics.isFinishing());
        // A back press on the first page finishes the activity and cancels the induction.
        topics.onBackPressed();
        assertTrue(topics.isFinishing());
        // The server puts the account back to phase 1 asynchronously, so the phase is waited for.
        waitFor("the cancel", () -> field(account("cancel@example.com"), "phase").equals(1));
    }

    @Test
    public void legalTermsTextOpensTheTerms() throws Exception {
        CompleteProfileActivity profile = profileStep("terms@example.com");
        profile.findViewById(R.id.legalterms_text).performClick();
        // The terms screen starts synchronously on the tap, so no waiting is needed.
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(LegalTermsActivity.class.getName(), next.getComponent().getClassName());
        LegalTermsActivity terms = Robolectric.buildActivity(LegalTermsActivity.class, next).setup().get();
        assertEquals(terms.getString(R.string.legalterms_content),
                ((TextView) terms.findViewById(R.id.legalterms_content_text)).getText().toString());
    }

    // ---- the chain, as the app starts each step

    /** The landing page's button, then the button that signs in (a social one for a null email). */
    private int[] signIn = {R.id.register_button, R.id.login_button};

    /**
     * Builds the landing page, taps signIn[0] and then signIn[1] on the login fragment, and
     * returns the topics activity once its first page has loaded.
     */
    private BananitiesActivity startTopics(String email) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.main.getView().findViewById(signIn[0]).performClick();
        // Idling lets the login fragment appear before its views are looked up.
        idle();
        // A null email leaves the field untouched, as in the social sign-ins.
        if (email != null) {
            ((EditText) main.login.getView().findViewById(R.id.email_edittext)).setText(email);
        }
        main.login.getView().findViewById(signIn[1]).performClick();
        BananitiesActivity topics = Robolectric.buildActivity(BananitiesActivity.class, waitForStart(main)).setup().get();
        // #cooking appearing on the first page is taken as the sign that the topic list has
        // loaded.
        waitFor("the topics list", () -> findText(page(topics, null), "#cooking") != null);
        return topics;
    }

    /**
     * Returns the users intent without building the activity, so a caller can add extras first,
     * such as min_elements.
     */
    private Intent usersStep(String email) throws Exception {
        BananitiesActivity topics = startTopics(email);
        for (String name : new String[] {"#bananas", "#fruit", "#cooking"}) {
            follow(page(topics, null), name);
        }
        topics.findViewById(R.id.next_image).performClick();
        return waitForStart(topics);
    }

    /**
     * Presses Next on the users step without following anyone, which the seed's zero minimum
     * allows.
     */
    private CompleteProfileActivity profileStep(String email) throws Exception {
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class, usersStep(email)).setup().get();
        pressMenu(users);
        return Robolectric.buildActivity(CompleteProfileActivity.class, waitForStart(users)).setup().get();
    }

    // ---- helpers

    private static void idle() {
        // Runs everything queued on the main looper right now, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The topics page whose header shows "#header", or the first page (no header) for null. */
    private static View page(BananitiesActivity topics, String header) {
        // Only the pager's child views are searched, so the result is null until the wanted page
        // has been added, which lets waitFor poll it.
        ViewPager pager = (ViewPager) topics.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            View bar = page.findViewById(R.id.secondaryheader_layout);
            // The first page is the one whose header bar is GONE; any other page matches by the
            // text in its header.
            if (header == null ? bar.getVisibility() == View.GONE : findText(bar, header) != null) {
                return page;
            }
        }
        return null;
    }

    /** The list row that shows this text. */
    private static View row(View root, String text) {
        // The search climbs from the view holding the text to the ListView's direct child, which
        // is the row.
        View view = findText(root, text);
        assertNotNull("no row " + text, view);
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void follow(View page, String topic) {
        // Idling after the tap lets the list rebind before the next row is looked up.
        row(page, topic).findViewById(R.id.follow_button).performClick();
        idle();
    }

    private static CompoundButton usersRow(UsersActivity users, String nick) {
        // Idles first so pending list updates are drawn before the row is looked up.
        idle();
        return (CompoundButton) row(users.getWindow().getDecorView(), nick).findViewById(R.id.follow_button);
    }

    /** Taps the action bar's only item ("Next" or "Go!"). */
    private static void pressMenu(Activity activity) {
        // The menu is built and prepared through the panel callbacks, the same order the framework
        // uses, so options created in either callback exist before the first item is selected.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
    }

    /** Fills nick and password, taps "Go!" and gives the toast shown at once (null if none). */
    private static String go(CompleteProfileActivity profile, String nick, String password) {
        // The toast state is reset so a toast left from an earlier call cannot be returned.
        ShadowToast.reset();
        ((EditText) profile.findViewById(R.id.nick_edittext)).setText(nick);
        ((EditText) profile.findViewById(R.id.password_edittext)).setText(password);
        pressMenu(profile);
        // Only toasts shown synchronously are seen here; errors that come from the server arrive
        // later and are read with waitForToast.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the picture dialog, taps camera or gallery and gives the intent started for the picture. */
    private static Intent choosePicture(CompleteProfileActivity profile, int button) {
        // Tapping the picture opens a dialog fragment, and idling commits it so it can be found by
        // its tag.
        profile.findViewById(R.id.editpicture_image).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("choosePictureDialog");
        dialog.getView().findViewById(button).performClick();
        idle();
        // The camera or gallery button starts an activity for a result, and that intent is
        // returned.
        return shadowOf(profile).getNextStartedActivity();
    }

    /** The picture app answers with a picture at uri. */
    private static void pictureResult(CompleteProfileActivity profile, Intent request, Uri uri) {
        // A 40 by 30 PNG is encoded once; PNG is lossless, so the quality argument of 100 has no
        // effect.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The supplier hands out a new stream for each open, so the app can read the uri more than
        // once.
        shadowOf(profile.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        // The result arrives through onActivityResult as if the picture app had returned with the
        // uri.
        shadowOf(profile).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static Intent waitForStart(Activity activity) throws Exception {
        // A one-element array carries the intent out of the lambda; each check removes one started
        // intent, and the loop stops at the first that is not null.
        Intent[] started = new Intent[1];
        waitFor("an activity to start", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void waitForToast(String text) throws Exception {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The server's account of this email (read from its store). */
    private Object account(String email) throws Exception {
        // The server's private store is read by reflection, and its private accountByEmail method
        // is called with the email.
        Object store = field(server, "store");
        Method find = store.getClass().getDeclaredMethod("accountByEmail", String.class);
        find.setAccessible(true);
        return find.invoke(store, email);
    }

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField searches only the runtime class, so a field declared in a superclass
        // throws NoSuchFieldException.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
