/*
 * Drives the signed-in home wall in TabBarActivity, starting from a real login through
 * MainActivity. The tests cover the cached first screen, paging, pull-to-refresh merges, votes,
 * deletes, card links, media, reply counts, text links and the database copy of posts. signIn
 * fills the login form and returns the tab bar intent, and open builds TabBarActivity from that
 * intent. wall, row, card, pull and refresh reach into the wall fragment's PullToRefreshListView
 * and the WallAdapter behind its header wrapper. call sends signed requests to the replacement
 * server through Network as the signed-in user, and cached reads back the wall posts
 * DatabaseHelper has stored. Several tests rely on the server's starting data: three posts on
 * ana's wall, with ids 4, 2 and 1 from the top.
 */
package com.evtenor.telvetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.util.stream.Collectors.toList;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.handmark.pulltorefresh.extras.listfragment.PullToRefreshListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telvetec.api.Api;
import com.telvetec.api.DatabaseHelper;
import com.telvetec.api.Network;
import com.telvetec.model.Media;
import com.telvetec.model.Post;
import com.telvetec.model.Topic;
import com.telvetec.model.User;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

/** The signed-in home's wall and its post cards, from the login page on, against the replacement server. */
public class WallTest extends ServerTestCase {

    @Test
    public void wallShowsCachedPostsFirstThenPageZeroAndAPullMergesAtTheFront() throws Exception {
        Intent home = signIn("ana", "secret1");
        // "logged" is still false after login and only becomes true once the tab bar's wall has
        // loaded.
        assertFalse(prefs().getBoolean("logged", false));
        TabBarActivity tab = open(home);
        List<String> first = ids(waitForWall(tab, 3).data);
        assertTrue(prefs().getBoolean("logged", false));
        // The first page must also reach the database, because the next start reads it from there.
        waitFor("page 0 in the database", () -> cached().size() == 3);
        // Two new posts, the older one first, exist on the server but not in the cache.
        String older = call("post/new", null, "text", "Green bananas keep a week #bananas").getJSONObject("data").getString("id");
        String newer = call("post/new", null, "text", "Yellow ones are sweeter #fruit").getJSONObject("data").getString("id");
        tab.finish();

        // Next start ("logged": MainActivity opens the tab bar). Background work is held, so the
        // wall is seen with its cache, and pulled, before page 0 is even asked for.
        PausedExecutorService tasks = new PausedExecutorService();
        // With this executor in place, AsyncTasks queue up and run only when runNext or runAll is
        // called.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // A start with "logged" set goes straight to the tab bar; started returns that intent.
        tab = open(started(Robolectric.buildActivity(MainActivity.class).setup().get()));
        while (wall(tab) == null) {
            // Tasks run one at a time until the wall's adapter appears; assertTrue fails if the
            // queue empties first.
            assertTrue(tasks.runNext());
            idle();
        }
        // This first adapter holds the cached posts before page 0 has been requested.
        final WallAdapter cache = wall(tab);
        assertEquals(first, ids(cache.data));
        pull(tab);
        // Later tasks now run normally; runAll in the condition drains what is still queued and
        // always returns a count of at least 0.
        ShadowPausedAsyncTask.overrideExecutor(null);
        waitFor("the refreshed page merged", () -> tasks.runAll() >= 0 && cache.data.size() == 5);
        List<String> merged = new ArrayList<>(Arrays.asList(newer, older));
        merged.addAll(first);
        // The merged order puts the two new posts, newer first, ahead of the three cached ones.
        assertEquals(merged, ids(cache.data));
        // Once page 0 arrives, a different adapter replaces the cache adapter and holds the same
        // five posts.
        assertNotSame(cache, waitForWall(tab, 5));
        assertEquals(merged, ids(wall(tab).data));
        waitFor("page 0 replacing the cache", () -> ids(cached()).containsAll(merged) && cached().size() == 5);
    }

    @Test
    public void emptyWallShowsTheBuildingWallMessage() throws Exception {
        signIn("admin", "admin123");
        for (String id : new String[] {"1", "2", "4"}) {
            // A status of 0 means the admin's delete was accepted, so the wall ends up empty.
            assertEquals(0, call("post/delete", null, "id", id).getInt("status"));
        }
        TabBarActivity tab = open(signIn("ana", "secret1"));
        waitForWall(tab, 0);
        View page = tab.wall.getView();
        assertEquals(tab.getString(R.string.building_wall), ((TextView) page.findViewById(R.id.buildingwall_text)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.buildingwall_text).getVisibility());
    }

    @Test
    public void failedRefreshClosesItsHeaderAndBrokenPostEntriesAreLeftOut() throws Exception {
        TabBarActivity tab = anasWall();
        server.stop();
        pull(tab);
        waitFor("the error", () -> tab.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        // Child 0 of the pull list, its header, must be collapsed to a height of 0 after the
        // failure.
        assertEquals(0, wallList(tab).getChildAt(0).getLayoutParams().height);

        JSONObject broken = brokenPostPage();
        // A broken page given to the adapter leaves its three posts in place.
        wall(tab).requestSucceded(broken, Api.ApiReturnType.kBTYWall);
        idle();
        assertEquals(3, wall(tab).data.size());
        // The same broken page given to the wall fragment leaves no posts at all.
        tab.wall.requestSucceded(broken, Api.ApiReturnType.kBTYWall);
        idle();
        assertEquals(0, wall(tab).getCount());
    }

    @Test
    public void reachingTheEndLoadsTheNextPageAndAnEmptyPageEndsPaging() throws Exception {
        Intent home = signIn("ana", "secret1");
        for (int i = 0; i < 10; i++) {
            // Ten new posts plus the three existing ones make 13.
            call("post/new", null, "text", "Banana number " + i + " #bananas");
        }
        TabBarActivity tab = open(home);
        // The first page shows 10 of the 13 posts.
        WallAdapter wall = waitForWall(tab, 10);
        // Showing the last row of a page makes the wall load the next one, which adds the
        // remaining 3.
        row(tab, 9);
        waitFor("page 1", () -> wall.data.size() == 13);
        row(tab, 12);
        // Past row 12 the next page comes back empty: the footer count becomes 1 and two "Load
        // page" lines have been logged.
        waitFor("the empty page 2", () -> wallList(tab).lv.getFooterViewsCount() == 1 && pageLoads().size() == 2);
        row(tab, 0);
        row(tab, 12);
        // Scrolling to the top and back to the end logs no third page load.
        assertEquals(Arrays.asList("Load page: 2", "Load page: 3"), pageLoads());
        // All 13 ids are distinct, so no page was added twice.
        assertEquals(13, new HashSet<>(ids(wall.data)).size());
    }

    @Test
    public void voteIsCountedOncePerUserAndUnvoteTakesItBack() throws Exception {
        TabBarActivity tab = anasWall();
        WallAdapter.ViewHolderItem card = card(tab, 0);
        card.vote.performClick();
        // The count on the card changes at once, and a refresh brings back the server's count of
        // 1.
        assertEquals("1", card.vote.getText().toString());
        assertEquals(1, refresh(tab).get(0).numberOfVotes);
        assertTrue(wall(tab).data.get(0).voted);
        // Voting a second time as the same user still leaves 1 vote on the server.
        assertEquals(1, call("post/vote", null, "id", "4", "vote", "1").getJSONObject("data").getInt("nvotes"));

        // The card is fetched again, because the refresh rebuilt the rows.
        card = card(tab, 0);
        assertTrue(card.vote.isChecked());
        card.vote.performClick();
        assertEquals("0", card.vote.getText().toString());
        assertEquals(0, refresh(tab).get(0).numberOfVotes);
        assertFalse(wall(tab).data.get(0).voted);
    }

    @Test
    public void deleteMarkShowsOnOwnPostsAndDeletesAfterConfirmation() throws Exception {
        TabBarActivity tab = anasWall();
        // Card 1 (id 2) is the signed-in user's own post and shows the delete mark; card 2 (id 1)
        // does not.
        assertEquals(View.VISIBLE, card(tab, 1).deleteImage.getVisibility());
        assertEquals(View.GONE, card(tab, 2).deleteImage.getVisibility());
        card(tab, 0).deleteImage.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tab.getString(R.string.delete_explanation), shadowOf(confirm).getMessage().toString());
        // Confirming the dialog deletes card 0 (id 4), leaving two posts.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForWall(tab, 2);
        assertEquals(Arrays.asList("2", "1"), ids(refresh(tab)));

        // Someone else's post: the server refuses, and the post stays.
        assertEquals(1, call("post/delete", null, "id", "1").getInt("status"));
        assertEquals(Arrays.asList("2", "1"), ids(refresh(tab)));
        // A post deleted from its replies screen leaves the wall too.
        card(tab, 0).commentText.performClick();
        // receiveResult stands in for RepliesActivity finishing with RESULT_OK and post_id "2".
        shadowOf(tab).receiveResult(shadowOf(tab).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("post_id", "2"));
        assertEquals(Arrays.asList("1"), ids(wall(tab).data));

        tab = open(signIn("admin", "admin123"));
        waitForWall(tab, 2);
        assertEquals("ana", wall(tab).data.get(0).authorNickName);
        assertEquals(View.VISIBLE, card(tab, 0).deleteImage.getVisibility());
        // The admin account sees the delete mark on every card, including posts by other users.
        assertEquals(View.VISIBLE, card(tab, 1).deleteImage.getVisibility());
    }

    @Test
    public void cardLinksOpenProfileAndRepliesAndShowRepliedByAndFavourite() throws Exception {
        TabBarActivity tab = anasWall();
        WallAdapter.ViewHolderItem card = card(tab, 0);
        card.authorText.performClick();
        Intent profile = shadowOf(tab).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        final UserProfileActivity user = Robolectric.buildActivity(UserProfileActivity.class, profile).setup().get();
        // The profile activity is built from the started intent, and the wait lasts until its
        // fragment holds the user with the nick ana.
        waitFor("ana's profile", () -> profileUser(user) != null && "ana".equals(profileUser(user).nick));
        card.authorImage.performClick();
        // The author's picture opens the same profile as the author's name.
        assertEquals(profile.getStringExtra("selectedUserNick"), shadowOf(tab).getNextStartedActivity().getStringExtra("selectedUserNick"));

        for (View view : new View[] {card.commentText, card.replyLayout}) {
            view.performClick();
            ShadowActivity.IntentForResult replies = shadowOf(tab).getNextStartedActivityForResult();
            assertEquals(RepliesActivity.class.getName(), replies.intent.getComponent().getClassName());
            // Both the comment text and the reply area start RepliesActivity for a result, with
            // CardFragment.REPLIES and the card's post.
            assertEquals(CardFragment.REPLIES, replies.requestCode);
            assertEquals("4", ((Post) replies.intent.getParcelableExtra("comment")).postId);
        }
        assertEquals(View.GONE, card.repliedText.getVisibility());
        assertEquals(View.GONE, card.favoriteImage.getVisibility());
        card = card(tab, 1);
        assertEquals(View.VISIBLE, card.repliedText.getVisibility());
        // replied_by is formatted with the last replier's nick, here "@admin".
        assertEquals(tab.getString(R.string.replied_by, "@admin"), card.repliedText.getText().toString());
        card = card(tab, 2);
        assertEquals(View.VISIBLE, card.favoriteImage.getVisibility());
        // A favourited author on someone else's card (no delete mark): the nick still shows.
        assertEquals("@" + wall(tab).data.get(2).authorNickName, card.authorText.getText().toString());
        // A width above 0 shows the nick was laid out, not just given its text.
        assertTrue(card.authorText.getWidth() > 0);
    }

    @Test
    public void scrolledWallShowsTheNewReplyCountBackFromReplies() throws Exception {
        signIn("admin", "admin123");
        for (int i = 0; i < 7; i++) {
            // The seven admin posts make ten on ana's wall, enough that card 3 is reached by
            // scrolling.
            call("post/new", null, "text", "Banana number " + i + " #bananas");
        }
        Intent home = signIn("ana", "secret1");
        ActivityController<TabBarActivity> controller = Robolectric.buildActivity(TabBarActivity.class, home).setup();
        TabBarActivity tab = controller.get();
        waitForWall(tab, 10);
        WallAdapter.ViewHolderItem card = card(tab, 3);
        // A first visible position above 0 shows that the list really scrolled to reach card 3.
        assertTrue(wallList(tab).lv.getFirstVisiblePosition() > 0);
        card.commentText.performClick();
        // The tab bar is paused, as it would be while the replies screen is in front.
        controller.pause();
        RepliesActivity replies = Robolectric.buildActivity(RepliesActivity.class, shadowOf(tab).getNextStartedActivity()).setup().get();
        ((EditText) replies.findViewById(R.id.reply_edittext)).setText("Me too");
        replies.findViewById(R.id.replysend_button).performClick();
        waitFor("the reply", () -> replies.post.numberOfReplies == 1);
        controller.resume();
        // The held view holder shows the new count once the tab bar resumes.
        assertEquals("1", card.numberReplies.getText().toString());
    }

    @Test
    public void imageCardOpensFullImageAndVideoCardStartsPlayerOrShowsItsError() throws Exception {
        Intent home = signIn("ana", "secret1");
        call("post/new", null, "text", "Our song https://www.youtube.com/watch?v=dQw4w9WgXcQ #music");
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "test.jpg");
        // A four-byte file named test.jpg is written to the cache dir and sent as the post's
        // image.
        Files.write(jpeg.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        JSONObject image = call("post/new", jpeg, "text", "Look at this bunch #bananas").getJSONObject("data");
        // The image name is the internal_url of the media entry whose key is the post's
        // main_media.
        String imageName = image.getJSONObject("text_media").getJSONObject(image.getString("main_media")).getString("internal_url");
        TabBarActivity tab = open(home);
        waitForWall(tab, 5);

        // Card 0 is the newest post, the image; card 1 is the YouTube post.
        card(tab, 0).postMedia.performClick();
        Intent full = shadowOf(tab).getNextStartedActivity();
        assertEquals(FullImageActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(imageName, full.getStringExtra("imageId"));

        WallAdapter.ViewHolderItem video = card(tab, 1);
        assertEquals(View.VISIBLE, video.playImage.getVisibility());
        video.postMedia.performClick();
        assertNull(shadowOf(tab).getNextStartedActivity());
        // With no player installed, nothing starts and an alert dialog shows instead.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // An intent built with empty arguments only provides the action and package to register a
        // resolvable player for.
        Intent player = YouTubeStandalonePlayer.createVideoIntent(tab, "", "", 0, true, true);
        shadowOf(tab.getPackageManager()).addResolveInfoForIntent(player,
                ShadowResolveInfo.newResolveInfo("YouTube", player.getPackage(), "StandalonePlayerActivity"));
        video.postMedia.performClick();
        Intent started = shadowOf(tab).getNextStartedActivity();
        assertEquals(player.getAction(), started.getAction());
        // With the player resolvable, the started intent carries the video id taken from the
        // post's link.
        assertEquals("dQw4w9WgXcQ", started.getStringExtra("video_id"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void topicAndUserLinksInATextOpenTopicAndUserProfile() throws Exception {
        TabBarActivity tab = anasWall();
        card(tab, 1).commentText.performClick();
        RepliesActivity replies = Robolectric.buildActivity(RepliesActivity.class, shadowOf(tab).getNextStartedActivity()).setup().get();
        idle();
        TextView text = (TextView) replies.findViewById(R.id.comment_text);
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        // The text of card 1 (id 2) holds three links; the first and the third are tapped below.
        assertEquals(3, links.length);

        tap(text, links[0]);
        Intent topic = shadowOf(replies).getNextStartedActivity();
        // The intent is resolved through the package manager, which maps it to the activity that
        // handles it.
        assertEquals(TopicActivity.class.getName(), tab.getPackageManager().resolveActivity(topic, 0).activityInfo.name);
        TopicActivity bananas = Robolectric.buildActivity(TopicActivity.class, topic).setup().get();
        // The opened topic carries both the id and the title of bananas.
        assertEquals(server.topicId("bananas"), bananas.telvetec.topicId);
        assertEquals("bananas", bananas.telvetec.title);

        tap(text, links[2]);
        Intent user = shadowOf(replies).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), tab.getPackageManager().resolveActivity(user, 0).activityInfo.name);
        final UserProfileActivity admin = Robolectric.buildActivity(UserProfileActivity.class, user).setup().get();
        waitFor("admin's profile", () -> profileUser(admin) != null && server.userId("admin").equals(profileUser(admin).userId));
    }

    /** A finger tapping the link's first character. */
    private static void tap(TextView text, URLSpan link) {
        android.text.Layout layout = text.getLayout();
        // The offset is one past the span start, so the touch falls inside the link's text.
        int offset = ((Spanned) text.getText()).getSpanStart(link) + 1;
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset) + text.getTotalPaddingLeft();
        // The y is the middle of that line, and padding is added to both coordinates, which are
        // relative to the view rather than the text layout.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + text.getTotalPaddingTop();
        long t = SystemClock.uptimeMillis();
        text.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A press and a release at the same point, 50 ms apart, make a tap, and the idle lets the
        // click run.
        text.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void databaseRoundTripKeepsTopicUserMentionsAndMedia() throws Exception {
        Intent home = signIn("ana", "secret1");
        // The post holds a topic, a mention and a short YouTube link, and the reply gives it a
        // last user, so every part that describe reads is filled.
        String id = call("post/new", null, "text", "Ripe #bananas for @admin https://youtu.be/dQw4w9WgXcQ").getJSONObject("data").getString("id");
        call("post/reply", null, "id", id, "text", "With honey please");
        TabBarActivity tab = open(home);
        Post parsed = waitForWall(tab, 4).data.get(0);
        waitFor("page 0 in the database", () -> cached().size() == 4);
        // The stored copy is found by id, because order is not part of the comparison.
        Post stored = cached().stream().filter(p -> id.equals(p.postId)).findFirst().get();
        assertEquals(describe(parsed), describe(stored));
    }

    // ------------------------------------------------------------------ helpers

    private TabBarActivity anasWall() throws Exception {
        TabBarActivity tab = open(signIn("ana", "secret1"));
        waitForWall(tab, 3);
        return tab;
    }

    /** Signs in from the landing page's login, as a user does; returns the tab bar intent it starts. */
    private Intent signIn(String nick, String password) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.main.getView().findViewById(R.id.login_button).performClick();
        idle();
        View page = main.login.getView();
        ((EditText) page.findViewById(R.id.email_edittext)).setText(nick + "@example.com");
        ((EditText) page.findViewById(R.id.password_edittext)).setText(password);
        page.findViewById(R.id.login_button).performClick();
        // started also checks that the intent it returns is for the tab bar.
        return started(main);
    }

    private static Intent started(final MainActivity main) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor("the tab bar to start", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(TabBarActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static TabBarActivity open(Intent intent) {
        return Robolectric.buildActivity(TabBarActivity.class, intent).setup().get();
    }

    private static PullToRefreshListView wallList(TabBarActivity tab) {
        return ((PullToRefreshListFragment) tab.getSupportFragmentManager()
                .findFragmentById(R.id.wallpulltorefresh_fragment)).getPullToRefreshListView();
    }

    private static WallAdapter wall(TabBarActivity tab) {
        // While the list has a header or footer its adapter is a HeaderViewListAdapter; before the
        // wall is set this returns null.
        Object adapter = wallList(tab).lv.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? (WallAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter() : null;
    }

    private static WallAdapter waitForWall(final TabBarActivity tab, final int posts) throws Exception {
        // Both the adapter's presence and its exact size are polled, so a wall with 0 posts can
        // also be waited for.
        waitFor(posts + " posts on the wall", () -> wall(tab) != null && wall(tab).data.size() == posts);
        return wall(tab);
    }

    /** A finger pulling the wall's list down from its top. */
    private static void pull(TabBarActivity tab) {
        long t = SystemClock.uptimeMillis();
        // A press at y 10 is dragged to 100 and then 400 and released, a downward pull of 390
        // pixels at x 100.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            wallList(tab).dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
    }

    /** The card shown at this position of the wall, scrolled into view. */
    private static WallAdapter.ViewHolderItem card(TabBarActivity tab, int position) {
        // Each row's tag holds its ViewHolderItem.
        return (WallAdapter.ViewHolderItem) row(tab, position).getTag();
    }

    private static View row(TabBarActivity tab, int position) {
        ListView list = wallList(tab).lv;
        list.setSelection(position);
        idle();
        // Only rows on screen are children, so the index is relative: for position 12 with row 9
        // first visible, child 3.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Pulls the wall and returns the posts once the refreshed page is merged in. */
    private static List<Post> refresh(final TabBarActivity tab) throws Exception {
        final List<Post> before = wall(tab).data;
        pull(tab);
        // A new data list object marks a finished merge; the same list with the same posts would
        // not count.
        waitFor("the refreshed page", () -> wall(tab).data != before);
        return wall(tab).data;
    }

    private static List<String> pageLoads() {
        // Only log lines tagged TELVETEC that start with "Load page" count, one for each page
        // request.
        return ShadowLog.getLogsForTag("TELVETEC").stream().map(i -> i.msg).filter(m -> m.startsWith("Load page")).collect(toList());
    }

    private static User profileUser(UserProfileActivity activity) {
        return ((UserProfileFragment) activity.getSupportFragmentManager().findFragmentById(R.id.userprofile_layout)).user;
    }

    /** What a card shows of a post, with its topic, last user, mentions and media. */
    private static String describe(Post p) {
        String out = String.join("|", p.postId, p.cardId, p.comment, p.authorNickName, p.authorPicture, p.time,
                p.mainMediaId, p.topic.topicId, p.topic.title, p.lastUser.userId, p.lastUser.nick, p.mainMedia.youtubeId,
                "" + p.type + p.numberOfReplies + p.numberOfVotes + p.userIsFavorite + p.lastActionType + p.voted);
        for (Object o : p.mentionedUsers) {
            out += "|@" + ((User) o).userId + ((User) o).nick;
        }
        for (Object o : p.mentionedBananities) {
            out += "|#" + ((Topic) o).topicId + ((Topic) o).title;
        }
        for (Object o : p.mediaArray) {
            out += "|" + String.join(",", ((Media) o).mediaId, ((Media) o).type, ((Media) o).url, ((Media) o).youtubeId);
        }
        return out;
    }

    private static void idle() {
        // idleFor also advances the clock by 50 ms, so delayed posts due within that time run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static List<String> ids(List<Post> posts) {
        return posts.stream().map(p -> p.postId).collect(toList());
    }

    /** The wall posts in the app's database, read as the wall reads them. */
    private static List<Post> cached() throws Exception {
        final List<List<Post>> result = new ArrayList<>();
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // The query answers through the delegate; the first list delivered is returned.
        db.delegate = object -> result.add((List<Post>) object);
        db.getPostsOfType(1);
        waitFor("the database", () -> !result.isEmpty());
        return result.get(0);
    }

    /** A call of the replacement server, signed as the signed-in user (Network, as Api does). */
    private JSONObject call(String path, File image, String... params) throws Exception {
        final JSONObject[] answer = new JSONObject[1];
        List<NameValuePair> values = new ArrayList<>();
        for (int i = 0; i < params.length; i += 2) {
            // params are taken as name-value pairs, so an odd count throws when the last name has
            // no value.
            values.add(new BasicNameValuePair(params[i], params[i + 1]));
        }
        new Network(RuntimeEnvironment.getApplication(), "telvetec-android", "c0nsum3r-s3cr3t", "HMAC-SHA1",
                new Network.NetworkDelegate() {
                    public void networkRequestSucceded(JSONObject json, Api.ApiReturnType type) {
                        answer[0] = json;
                    }

                    public void networkRequestFailed(int result, Api.ApiReturnType type) {
                        // A failure answers with an empty JSONObject, which ends the wait; callers
                        // that read "data" from it then throw.
                        answer[0] = new JSONObject();
                    }
                }).startNetworkRequestPost(server.url() + path, null, values, true, image);
        waitFor(path, () -> answer[0] != null);
        return answer[0];
    }
}
