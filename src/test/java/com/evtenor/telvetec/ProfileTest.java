/*
 * Robolectric tests that drive the profile screen, its own-profile page in the tab bar and the
 * lists opened from its header against the test server reached through `server.call`. Each test
 * writes login prefs with `signIn`, seeds data through server calls, then builds activities with
 * Robolectric. Because requests finish asynchronously, each test waits with `waitFor` before it
 * checks anything. `openProfile` and `openList` chain the screens: a profile is opened, a header
 * button is tapped, and the captured intent is built into the list activity. Assertions compare
 * what the views show with what the server reports afterwards.
 */
package com.evtenor.telvetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.test.platform.app.InstrumentationRegistry;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.widget.WebDialog;
import com.handmark.pulltorefresh.extras.listfragment.PullToRefreshListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telvetec.api.Api;
import com.telvetec.model.Post;
import com.telvetec.model.Topic;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** User profiles (header, wall, favourite toggle, own options) and the following / favoriters lists. */
public class ProfileTest extends ServerTestCase {

    /** As on a device driven by a finger: lists keep no selection (which would scroll them to the end). */
    @Before
    public void touchMode() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @Test
    public void otherUsersProfileShowsHeaderAndPagedWallWithPullToRefresh() throws Exception {
        // `logged` false keeps the tab-bar flow out of this test; only the prefs the profile
        // screen reads are written.
        signIn("ana@example.com", "secret1", false);
        String admin = token("admin@example.com", "admin123");
        // Eleven new posts plus the one admin already has make 12, as asserted after paging: a
        // first page of 10 and a second page of 2.
        for (int i = 0; i < 11; i++) {
            server.call(admin, "POST post/new", "text", "Admin note number " + i + " #music");
        }
        UserProfileActivity activity = openProfile("@admin");
        WallAdapter adapter = profileOf(activity).adapter;
        assertEquals(10, adapter.data.size());
        assertEquals("Site Admin", text(activity, R.id.realname_text));
        assertEquals("3", text(activity, R.id.numfollowers_text));
        assertEquals("1", text(activity, R.id.numfavoriters_text));
        // Checked because ana already holds admin as favourite in the server data; the next test
        // relies on the same state (feeling 1 after a cancelled dialog).
        assertTrue(((ToggleButton) activity.findViewById(R.id.state_button)).isChecked());
        // Another user's profile hides the own-profile options row; `ownProfileInTabBar...` checks
        // the opposite case.
        assertEquals(View.GONE, activity.findViewById(R.id.options_layout).getVisibility());
        assertEquals("@admin", activity.getSupportActionBar().getTitle().toString());
        final ImageView picture = (ImageView) activity.findViewById(R.id.user_image);
        // The test takes the scale type turning CENTER_CROP as the sign that the picture has been
        // set, so it polls on that.
        waitFor("the profile picture", () -> picture.getScaleType() == ImageView.ScaleType.CENTER_CROP);

        PullToRefreshListView wall = wallOf(activity);
        // Showing the last row of the first page asks for the next page, which brings the count
        // from 10 to 12.
        wall.lv.setSelection(adapter.getCount() - 1);
        waitFor("the second wall page", () -> profileOf(activity).adapter.data.size() == 12);

        // Posted after both pages have loaded, so only a refresh can bring this post in.
        server.call(admin, "POST post/new", "text", "Fresh admin news #guitar");
        // The pull gesture counts as a refresh only from the top of the list, so the list is
        // scrolled to row 0 and the looper is drained before the drag.
        wall.lv.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        pull(wall);
        waitFor("the refreshed wall", () -> profileOf(activity).adapter.data.get(0).comment.startsWith("Fresh admin news"));
        // 13 = the 12 already loaded + the fresh post, so the refresh puts the new post first and
        // keeps both earlier pages.
        assertEquals(13, profileOf(activity).adapter.data.size());
    }

    @Test
    public void favouriteToggleSetsRelationAsksBeforeUnfavouritingAndUnblocks() throws Exception {
        String ana = signIn("ana@example.com", "secret1", false);
        UserProfileActivity activity = openProfile("admin");
        final ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.state_button);

        // Ana already favourites admin, so this tap asks first; the negative button leaves the
        // toggle checked and the server's feeling at 1.
        toggle.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(toggle.isChecked());
        assertEquals(1, profile(ana, "admin").get("feeling"));

        toggle.performClick();
        // Confirming unfavourites on the server; the wait ends when the server's `nfollowers`
        // field drops to 0, and only then does the toggle show unchecked.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the unfavourite", () -> profile(ana, "admin").get("nfollowers").equals(0));
        assertFalse(toggle.isChecked());

        // Favouriting shows no dialog: one tap goes straight to the server.
        toggle.performClick();
        waitFor("the favourite", () -> profile(ana, "admin").get("nfollowers").equals(1));
        assertTrue(toggle.isChecked());

        // The block is set on the server directly, not through the UI, so that a newly opened
        // profile starts in the blocked state.
        server.call(ana, "POST user/relation", "id", server.userId("admin"), "relation", "0", "block", "1");
        UserProfileActivity blocked = openProfile("admin");
        ToggleButton blockedToggle = (ToggleButton) blocked.findViewById(R.id.state_button);
        // A blocked relation shows as a checked toggle labelled with the `blocked` string rather
        // than as a favourite.
        assertTrue(blockedToggle.isChecked());
        assertEquals(blocked.getString(R.string.blocked), blockedToggle.getText().toString());
        // One tap unblocks with no dialog; afterwards feeling is 0 and `nfollowers` stays 0, so
        // unblocking does not restore the favourite.
        blockedToggle.performClick();
        waitFor("the unblock", () -> profile(ana, "admin").get("feeling").equals(0));
        assertEquals(0, profile(ana, "admin").get("nfollowers"));
    }

    @Test
    public void ownProfileInTabBarShowsOptionsOpeningSettingsAndInviteDialog() throws Exception {
        // `logged` true makes MainActivity start another screen; that intent is captured and built
        // into the TabBarActivity.
        signIn("ana@example.com", "secret1", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class, next).setup().get();
        tabs.changeToPage(TabBarActivity.PROFILE);
        // The own profile loads asynchronously after the page change, so the test waits until the
        // fragment has an adapter.
        waitFor("the own profile", () -> tabs.profile.adapter != null);
        View page = tabs.profile.getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.options_layout).getVisibility());
        // On the own profile the options row replaces the user-info row.
        assertEquals(View.GONE, page.findViewById(R.id.userinfo_layout).getVisibility());

        page.findViewById(R.id.settings_button).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(tabs).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Settings is started for a result with WallAdapter's SETTINGS code, so the result comes
        // back to the page that opened it.
        assertEquals(WallAdapter.SETTINGS, settings.requestCode);

        page.findViewById(R.id.invitefriends_button).performClick();
        // The invite dialog appears only after the click's work has run, hence the wait before
        // checking that it shows.
        waitFor("the requests dialog", () -> ShadowDialog.getLatestDialog() instanceof WebDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void followingListPagesOpensTopicsAndFollowsThem() throws Exception {
        String ana = signIn("ana@example.com", "secret1", false);
        String admin = token("admin@example.com", "admin123");
        // One post names topic10 to topic30, 21 topics in all, so that the follow calls below can
        // refer to each of them by id.
        StringBuilder tags = new StringBuilder("Many new topics:");
        for (int i = 10; i < 31; i++) {
            tags.append(" #topic").append(i);
        }
        server.call(admin, "POST post/new", "text", tags.toString());
        // Admin follows all 21; with the topics admin already followed, the list totals 24, passed
        // to `openList`: 20 on the first page and 4 on the second.
        for (int i = 10; i < 31; i++) {
            server.call(admin, "POST bananity/follow", "id", server.topicId("topic" + i), "follow", "1", "block", "0");
        }
        // Ana blocks #music, so that row's small follow button must be disabled.
        server.call(ana, "POST bananity/follow", "id", server.topicId("music"), "follow", "0", "block", "1");

        // Type 0 is the kind of list the follows button starts.
        UsersTopicsLinksListActivity list = openList(R.id.numfollows_button, 0, 24);
        assertFalse(row(list, "#music").findViewById(R.id.smallfollow_button).isEnabled());
        ToggleButton guitar = (ToggleButton) row(list, "#guitar").findViewById(R.id.smallfollow_button);
        // Ana does not follow #guitar, so one tap follows it, and the server's topic profile then
        // reports `following` as 1.
        assertFalse(guitar.isChecked());
        guitar.performClick();
        String guitarId = server.topicId("guitar");
        waitFor("the follow", () -> ((Map<?, ?>) server.call(ana, "GET bananity/profile", "id", guitarId)).get("following").equals(1));

        row(list, "#travel").performClick();
        Intent topic = shadowOf(list).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        // The tapped topic reaches TopicActivity as a Topic parcelable under the `telvetec` extra,
        // whose title has no leading '#'.
        assertEquals("travel", ((Topic) topic.getParcelableExtra("telvetec")).title);

        assertUpGoesToTabBar(list);
    }

    @Test
    public void favoritersListPagesOpensProfilesAndSetsRelation() throws Exception {
        String ana = signIn("ana@example.com", "secret1", false);
        // A comma-separated list of three topic ids, sent as each fan's chosen interests.
        String topics = server.topicId("bananas") + "," + server.topicId("fruit") + "," + server.topicId("music");
        // Each fan registers, picks interests, favourites admin through `induction/users` and sets
        // a nick; 21 fans plus admin's one existing favoriter (the header's "1") give the 22 rows
        // passed to `openList`.
        for (int i = 1; i <= 21; i++) {
            Map<?, ?> fan = (Map<?, ?>) server.call(null, "POST user/register", "email", "fan" + i + "@example.com");
            String t = (String) fan.get("oauth_token");
            server.call(t, "POST induction/interests", "bananities", topics);
            server.call(t, "POST induction/users", "users", server.userId("admin"));
            server.call(t, "POST induction/profile", "nick", "fan" + i, "email", "fan" + i + "@example.com",
                    "password", "secret1");
        }
        // Ana favourites fan1 beforehand, so that row's toggle starts checked while fan2's does
        // not.
        server.call(ana, "POST user/relation", "id", server.userId("fan1"), "relation", "1", "block", "0");

        UsersTopicsLinksListActivity list = openList(R.id.numfavoriters_button, 1, 22);
        assertTrue(((ToggleButton) row(list, "@fan1").findViewById(R.id.smallfollow_button)).isChecked());
        ToggleButton fan2 = (ToggleButton) row(list, "@fan2").findViewById(R.id.smallfollow_button);
        assertFalse(fan2.isChecked());
        fan2.performClick();
        waitFor("the favourite", () -> profile(ana, "fan2").get("feeling").equals(1));

        row(list, "@fan3").performClick();
        Intent profile = shadowOf(list).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // A user row passes the bare nick with no '@', unlike reply rows in RepliesTest.
        assertEquals("fan3", profile.getStringExtra("selectedUserNick"));
    }

    @Test
    public void postDeletedInRepliesLeavesOwnProfileWallAndUpGoesToTabBar() throws Exception {
        String ana = signIn("ana@example.com", "secret1", false);
        // With no nick extra, the screen shows the signed-in user's own profile, options row
        // included.
        UserProfileActivity activity = openProfile(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.options_layout).getVisibility());
        List<Post> posts = profileOf(activity).adapter.data;
        assertEquals(2, posts.size());
        String postId = posts.get(0).postId;

        // Child 1 of the list holds data index 0, as the id check after the delete confirms.
        wallOf(activity).lv.getChildAt(1).findViewById(R.id.comment_text).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        // Replies is opened for a result with the REPLIES code, which is how the delete reaches
        // the profile wall.
        assertEquals(UserProfileActivity.REPLIES, opened.requestCode);
        RepliesActivity replies = Robolectric.buildActivity(RepliesActivity.class, opened.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        replies.findViewById(R.id.delete_image).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the delete", replies::isFinishing);
        // Robolectric does not pass a result from one built activity to another, so
        // `receiveResult` hands the replies screen's code and intent to the profile by hand.
        shadowOf(activity).receiveResult(opened.intent, shadowOf(replies).getResultCode(), shadowOf(replies).getResultIntent());

        assertEquals(1, profileOf(activity).adapter.data.size());
        assertFalse(postId.equals(profileOf(activity).adapter.data.get(0).postId));
        // The server's wall agrees with the screen: one post left.
        assertEquals(1, ((List<?>) server.call(ana, "GET user/wall", "id", server.userId("ana"), "page", "0")).size());
        assertUpGoesToTabBar(activity);
    }

    @Test
    public void profileWithoutStoredNickRecreatesAsOneAndItsListRecoversFromStopOrFailure() throws Exception {
        signIn("ana@example.com", "secret1", false);
        // Without a stored nick, the profile cannot tell from prefs whose profile it is; the test
        // checks that it still loads.
        prefs().edit().remove("nick").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("selectedUserNick", "admin");
        ActivityController<UserProfileActivity> controller = Robolectric.buildActivity(UserProfileActivity.class, intent).setup();
        UserProfileActivity activity = controller.get();
        waitFor("the header", () -> profileOf(activity).adapter != null && activity.findViewById(R.id.state_button) != null);
        // Only the started intent is kept here; it is built into list activities further down.
        activity.findViewById(R.id.numfollows_button).performClick();
        Intent listIntent = shadowOf(activity).getNextStartedActivity();
        // A malformed page handed straight to the fragment's success callback must leave the wall
        // empty rather than fail.
        profileOf(activity).requestSucceded(brokenPostPage(), Api.ApiReturnType.kBTYUserWall);
        assertEquals(0, profileOf(activity).adapter.data.size());
        controller.recreate();
        // After recreation, the container holds exactly one child, so the fragment is not added a
        // second time.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.userprofile_layout)).getChildCount());

        ActivityController<UsersTopicsLinksListActivity> stopped = Robolectric.buildActivity(UsersTopicsLinksListActivity.class, listIntent).create();
        // The list goes through stop and restart before its first resume and must still load its 3
        // elements.
        stopped.start().stop().restart().start().resume();
        waitFor("the first page", () -> stopped.get().elements.size() == 3);

        // With the server stopped, a new list must show the error toast and hide its progress bar
        // instead of spinning.
        server.stop();
        UsersTopicsLinksListActivity failed = Robolectric.buildActivity(UsersTopicsLinksListActivity.class, listIntent).setup().get();
        waitFor("the error", () -> failed.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, failed.findViewById(R.id.loadingelements_progressbar).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    /** Signs in through the server's login call and writes the prefs the app writes at login. */
    private String signIn(String email, String password, boolean logged) {
        // Uses the same login call the app makes; the answer's fields are copied into the prefs
        // the screens read.
        Map<?, ?> login = (Map<?, ?>) server.call(null, "POST user/login", "email", email, "password", password);
        prefs().edit().putString("nick", (String) login.get("nick")).putString("id", (String) login.get("id"))
                .putString("name", (String) login.get("name")).putInt("type", (Integer) login.get("type"))
                .putString("oauth_token", (String) login.get("oauth_token"))
                .putString("oauth_token_secret", (String) login.get("oauth_token_secret"))
                .putBoolean("logged", logged).commit();
        // The token is returned so that the test can make server calls as this user.
        return (String) login.get("oauth_token");
    }

    /**
     * A token only, with no prefs written: for users who act on the server while another one is
     * signed in.
     */
    private String token(String email, String password) {
        return (String) ((Map<?, ?>) server.call(null, "POST user/login", "email", email, "password", password))
                .get("oauth_token");
    }

    private Map<?, ?> profile(String token, String nick) {
        return (Map<?, ?>) server.call(token, "GET user/profile", "nick", nick);
    }

    private static UserProfileActivity openProfile(String nick) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class);
        // A null nick leaves the extra out, which opens the own profile.
        if (nick != null) {
            intent.putExtra("selectedUserNick", nick);
        }
        final UserProfileActivity activity = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        // The adapter and the header's state button both appear only after the server answers, so
        // the profile is usable only once both exist.
        waitFor("the profile's wall", () -> profileOf(activity).adapter != null
                && activity.findViewById(R.id.state_button) != null);
        return activity;
    }

    /** Opens admin's profile, taps a header count button and opens the list it starts, all pages. */
    private static UsersTopicsLinksListActivity openList(int button, int type, final int total) throws Exception {
        UserProfileActivity profile = openProfile("admin");
        profile.findViewById(button).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        // -1 is the fallback when the intent has no `type`, so a missing extra fails here.
        assertEquals(type, intent.getIntExtra("type", -1));
        final UsersTopicsLinksListActivity list =
                Robolectric.buildActivity(UsersTopicsLinksListActivity.class, intent).setup().get();
        waitFor("the first page", () -> list.elements.size() == 20);
        final ListView view = (ListView) list.findViewById(R.id.userstopicslinks_list);
        // Row 19 is the last of the 20-row first page; showing it asks for the next page.
        view.setSelection(19);
        waitFor("the second page", () -> list.elements.size() == total);
        // A last row shown asks for the next page; an answer coming after the scroll back would put
        // the list back where it was, so no page may be in flight when it scrolls.
        Field loadingPage = UsersTopicsLinksListActivity.class.getDeclaredField("loadingPage");
        // `loadingPage` is private to the list activity, so it is read by reflection.
        loadingPage.setAccessible(true);
        waitFor("no page in flight", () -> !loadingPage.getBoolean(list));
        view.setSelection(0);
        // `setSelection` takes effect on a later layout pass, so the test waits for the first
        // visible row to be 0.
        waitFor("the top of the list", () -> view.getFirstVisiblePosition() == 0);
        return list;
    }

    private static View row(Activity activity, String title) {
        // The row is the parent of the text view carrying the title; the small follow button lives
        // in that same row.
        return (View) findText(activity.findViewById(R.id.userstopicslinks_list), title).getParent();
    }

    private static UserProfileFragment profileOf(SherlockFragmentActivity activity) {
        return (UserProfileFragment) activity.getSupportFragmentManager().findFragmentById(R.id.userprofile_layout);
    }

    private static PullToRefreshListView wallOf(SherlockFragmentActivity activity) {
        return ((PullToRefreshListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.profilepulltorefresh_fragment)).getPullToRefreshListView();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a button of the latest alert dialog. */
    private static void answer(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        // Draining the main looper runs what the click posted, so callers can check the result at
        // once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger dragged down from the top of the list, far enough to refresh. */
    private static void pull(View view) {
        // All four events share the down time `t`, which makes them one gesture; their event times
        // step by 20 ms and y goes 10, 40, 300, 400 at x 50, a drag of 390 px.
        long t = SystemClock.uptimeMillis();
        float[] ys = {10, 40, 300, 400};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 50, ys[i], 0));
        }
    }

    private static void assertUpGoesToTabBar(SherlockFragmentActivity activity) {
        // Up is sent as the home menu item; the screen must start the tab bar with CLEAR_TOP and
        // finish itself.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(TabBarActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }
}
