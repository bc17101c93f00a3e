/*
 * Robolectric tests of the replies screen opened from a wall card or a notification, run against
 * the test server. Each test signs in by writing prefs, creates posts with `write`, builds the tab
 * bar, captures the replies intent it starts and builds that intent into the screen. The `opened`
 * field keeps that intent so that a test can hand the screen's result back to the tab bar. The
 * tall h2000dp qualifier lets more rows be laid out, since the assertions count only the list's
 * child views. Several static helpers take the server as a parameter so that other test classes
 * can call them.
 */
package com.evtenor.telvetec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.extras.listfragment.PullToRefreshListFragment;
import com.telvetec.api.Api;
import com.telvetec.model.AppData;
import com.telvetec.model.Topic;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

/** The replies screen, opened from a card on the wall or from a notification. */
@Config(qualifiers = "h2000dp")
public class RepliesTest extends ServerTestCase {
    /**
     * Set by `openFromWall` and later used as the request intent when a result is delivered back
     * to the tab bar.
     */
    private Intent opened;

    @Test
    public void openPostShowsItsCardAndRepliesWhoseAuthorsOpenProfiles() throws Exception {
        String ana = signIn(server, "ana@example.com", "secret1");
        // Admin writes the post with no parent and ana replies to it, so the card's author is
        // someone other than the viewer.
        String id = write(token("admin@example.com", "admin123"), null, "Who likes #bananas in the morning?");
        write(ana, id, "Add 2 spoons, @admin, it's #fruit");
        RepliesActivity replies = openFromWall(tabBar(), "Who likes #bananas in the morning?");
        ListView list = list(replies);
        // Two children: the post's card first, then the single reply.
        waitFor("the reply", () -> list.getChildCount() == 2);
        View card = list.getChildAt(0), reply = list.getChildAt(1);
        assertEquals("@admin", text(card, R.id.author_text));
        // Ana is not the author, so the card hides its delete control.
        assertEquals(View.GONE, card.findViewById(R.id.delete_image).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.commentmedia_image).getVisibility());
        assertEquals("@ana", text(reply, R.id.usernick_text));
        assertEquals("Add 2 spoons, @admin, it's #fruit", text(reply, R.id.reply_text));
        assertFalse(text(reply, R.id.replytime_text).isEmpty());
        reply.findViewById(R.id.usernick_text).performClick();
        // `started` checks the target class and returns the intent; the nick here keeps its '@'.
        assertEquals("@ana", started(replies, UserProfileActivity.class).getStringExtra("selectedUserNick"));
        reply.findViewById(R.id.profile_image).performClick();
        assertEquals("@ana", started(replies, UserProfileActivity.class).getStringExtra("selectedUserNick"));

        // A malformed replies page passed to the adapter must leave both rows in place.
        replies.adapter.requestSucceded(brokenPostPage(), Api.ApiReturnType.kBTYReplies);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void deletingOwnPostFromItsCardClosesScreenAndPostLeavesWall() throws Exception {
        signIn(server, "ana@example.com", "secret1");
        TabBarActivity tabs = tabBar();
        RepliesActivity replies = openFromWall(tabs, "Banana bread tonight #cooking #bananas");
        View delete = list(replies).getChildAt(0).findViewById(R.id.delete_image);
        // This post is one of ana's own, so delete is offered.
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // The negative button keeps both the post and the screen.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(replies.isFinishing());
        delete.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the screen to close", replies::isFinishing);

        // The screen finishes with RESULT_OK and the deleted post's id, which the tab bar uses to
        // drop the card.
        assertEquals(Activity.RESULT_OK, shadowOf(replies).getResultCode());
        Intent result = shadowOf(replies).getResultIntent();
        assertEquals(replies.post.postId, result.getStringExtra("post_id"));
        // Asking the server for the deleted post's replies must throw; if the call returns, the
        // test fails.
        try {
            server.call(token("ana@example.com", "secret1"), "GET post/replies", "id", replies.post.postId);
            fail("the post is still there");
        } catch (RuntimeException expected) {
        }
        // `opened` is the intent the wall started, so the tab bar receives the result as if the
        // replies screen had returned normally.
        shadowOf(tabs).receiveResult(opened, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        ListView wall = list(tabs, R.id.wallpulltorefresh_fragment);
        assertNull(findText(wall, "Banana bread tonight #cooking #bananas"));
        // Only the deleted card leaves the wall; another card stays.
        assertNotNull(findText(wall, "Ripe #bananas make the best #smoothies, ask @admin."));
    }

    @Test
    public void relatedRowsOpenTheirScreensAndTogglesFollowOnServer() throws Exception {
        // The text names 2 topics, 2 users and 1 link, hence the 5 related rows asserted below.
        String ana = signIn(server, "ana@example.com", "secret1"), text = "Ripe #bananas and #music with @admin and @ana https://youtu.be/abcdefgh1";
        write(ana, null, text);
        RepliesActivity replies = openFromWall(tabBar(), text);
        View rows = replies.findViewById(R.id.userstopicslinks_layout);
        assertEquals(5, ((ViewGroup) rows).getChildCount());
        // Already checked because ana follows #bananas in the server data.
        assertTrue(toggle(rows, "#bananas").isChecked());
        // Ana cannot follow herself, so her own row hides its toggle.
        assertEquals(View.INVISIBLE, toggle(rows, "@ana").getVisibility());
        findText(rows, "#music").performClick();
        assertEquals(server.topicId("music"), ((Topic) started(replies, TopicActivity.class).getParcelableExtra("telvetec")).topicId);
        findText(rows, "@admin").performClick();
        assertEquals("admin", started(replies, UserProfileActivity.class).getStringExtra("selectedUserNick"));
        findText(rows, "https://youtu.be/abcdefgh1").performClick();
        Intent link = shadowOf(replies).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://youtu.be/abcdefgh1", link.getDataString());

        String music = server.topicId("music");
        ToggleButton topic = toggle(rows, "#music"), user = toggle(rows, "@admin");
        topic.performClick();
        // `get` reads one numeric field from the server's answer.
        waitFor("followed", () -> get(server, ana, "GET bananity/profile", "id", music, "following") == 1);
        topic.performClick();
        // Unfollowing asks first; the negative button leaves the toggle checked.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(topic.isChecked());
        topic.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("unfollowed", () -> get(server, ana, "GET bananity/profile", "id", music, "following") == 0);
        user.performClick();
        // Admin is already a favourite, so this tap asks before unfavouriting.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("unfavorited", () -> get(server, ana, "GET user/profile", "nick", "admin", "feeling") == 0);

        // Earlier requests are allowed to finish against the live server before it is stopped.
        settle();
        server.stop();
        // With the server down, the unfollow fails: the toast fills `%@` with the row's title and
        // the toggle returns to checked.
        toggle(rows, "#bananas").performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForToast(replies.getString(R.string.error_unfollow).replace("%@", "#bananas"));
        assertTrue(toggle(rows, "#bananas").isChecked());
        // Favouriting shows no dialog; the failure returns the toggle to unchecked.
        user.performClick();
        waitForToast(replies.getString(R.string.error_follow).replace("%@", "@admin"));
        assertFalse(user.isChecked());
    }

    @Test
    public void notificationOpensPostByIdOnly() throws Exception {
        // Ana writes the post while admin is signed in, so the reply mentioning admin arrives as
        // admin's notification.
        String ana = token("ana@example.com", "secret1");
        signIn(server, "admin@example.com", "admin123");
        // The cached posts are cleared so that the replies screen must fetch the post by id alone.
        AppData.getInstance().posts.clear();
        String id = write(ana, null, "Sunday walk by the river #running");
        write(ana, id, "Save me a seat, @admin");
        TabBarActivity tabs = tabBar();
        ListView notes = list(tabs, R.id.notificationspulltorefresh_fragment);
        waitFor("the notification", () -> findText(notes, "Save me a seat, @admin") != null);
        View row = findText(notes, "Save me a seat, @admin");
        // The text sits deep in the row; the loop climbs to the list's direct child so that the
        // click reaches the row.
        while (row.getParent() != notes) {
            row = (View) row.getParent();
        }
        row.performClick();
        Intent open = started(tabs, RepliesActivity.class);
        assertEquals(id, open.getStringExtra("post_id"));
        // Only `post_id` is passed, with no `comment` extra, so the screen loads the card from the
        // server.
        assertFalse(open.hasExtra("comment"));
        ListView list = list(Robolectric.buildActivity(RepliesActivity.class, open).setup().get());
        waitFor("the post and its reply", () -> findText(list, "Save me a seat, @admin") != null);
        assertEquals("Sunday walk by the river #running", text(list.getChildAt(0), R.id.comment_text));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.delete_image).getVisibility());

        // Opened again once the post is gone: the error shows and the screen closes.
        server.call(ana, "POST post/delete", "id", id);
        // The cached copy is dropped as well, so the reopened screen must ask the server and get
        // the error.
        AppData.getInstance().posts.remove(id);
        RepliesActivity gone = Robolectric.buildActivity(RepliesActivity.class, open).setup().get();
        waitFor("the screen to close", gone::isFinishing);
        assertEquals(gone.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    private RepliesActivity openFromWall(TabBarActivity tabs, String text) throws Exception {
        ListView wall = list(tabs, R.id.wallpulltorefresh_fragment);
        // The wall fills asynchronously; the card is clicked only once it shows.
        waitFor("the card " + text, () -> findText(wall, text) != null);
        findText(wall, text).performClick();
        opened = started(tabs, RepliesActivity.class);
        return Robolectric.buildActivity(RepliesActivity.class, opened).setup().get();
    }

    private static TabBarActivity tabBar() {
        return Robolectric.buildActivity(TabBarActivity.class).setup().get();
    }

    private static ListView list(TabBarActivity tabs, int id) {
        return ((PullToRefreshListFragment) tabs.getSupportFragmentManager().findFragmentById(id)).getPullToRefreshListView().lv;
    }

    private static ListView list(RepliesActivity replies) {
        return (ListView) replies.findViewById(R.id.replies_list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static ToggleButton toggle(View rows, String title) {
        // The toggle in the same row as the title.
        return (ToggleButton) ((View) findText(rows, title).getParent()).findViewById(R.id.smallfollow_button);
    }

    private static void waitForToast(String text) throws Exception {
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    // Shared with TopicTest.

    static Intent started(Activity from, Class<?> to) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits for the app's requests so far: AsyncTask runs them, and this one after them, one at a time. */
    static void settle() throws Exception {
        // An array, because the lambda and the task can only capture effectively final variables;
        // they share its single element.
        boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }

            @Override
            protected void onPostExecute(Void none) {
                done[0] = true;
            }
        }.execute();
        waitFor("the requests so far", () -> done[0]);
    }

    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reset, so the next call does not find this dialog again when no new dialog has opened.
        ShadowAlertDialog.reset();
    }

    @SuppressWarnings("unchecked")
    static int get(ReplacementServer server, String token, String call, String name, String value, String key) {
        // Cast to Number, so any numeric type the server returns reads as an int.
        return ((Number) ((Map<String, Object>) server.call(token, call, name, value)).get(key)).intValue();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> login(ReplacementServer server, String email, String password) {
        return (Map<String, Object>) server.call(null, "POST user/login", "email", email, "password", password);
    }

    /** Writes the prefs the app writes at login. */
    static String signIn(ReplacementServer server, String email, String password) {
        Map<String, Object> d = login(server, email, password);
        // `type` goes through Number for the same reason.
        prefs().edit().putString("nick", (String) d.get("nick")).putString("id", (String) d.get("id"))
                .putString("name", (String) d.get("name")).putInt("type", ((Number) d.get("type")).intValue())
                .putString("oauth_token", (String) d.get("oauth_token"))
                .putString("oauth_token_secret", (String) d.get("oauth_token_secret")).commit();
        return (String) d.get("oauth_token");
    }

    private String token(String email, String password) {
        return (String) login(server, email, password).get("oauth_token");
    }

    @SuppressWarnings("unchecked")
    private String write(String token, String parent, String text) {
        // A null parent makes a new post; otherwise the text is a reply to `parent`. Either way
        // the new item's id is returned.
        return (String) ((Map<String, Object>) (parent == null ? server.call(token, "POST post/new", "text", text)
                : server.call(token, "POST post/reply", "id", parent, "text", text))).get("id");
    }
}
