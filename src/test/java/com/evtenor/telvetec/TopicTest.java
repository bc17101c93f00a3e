/*
 * Checks TopicActivity against the replacement server. The wall page loads posts page by page and
 * merges a pull-to-refresh, and the info page shows the topic's profile, master and related
 * topics. The follow toggles on both pages must stay in step, and blocked topics, failures and a
 * recreated screen are tested too. open starts the activity with a Topic parcel under the
 * "telvetec" extra, and openInfo also waits for the info layout to become visible. The h2000dp
 * qualifier runs the tests on a 2000dp-tall screen.
 */
package com.evtenor.telvetec;

import static com.evtenor.telvetec.RepliesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.extras.listfragment.PullToRefreshListFragment;
import com.telvetec.api.Api;
import com.telvetec.model.Post;
import com.telvetec.model.Topic;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The topic screen: its wall and info pages, following, and bty:// topic links. */
@Config(qualifiers = "h2000dp")
public class TopicTest extends ServerTestCase {

    @Test
    public void topicWallShowsPostsPageByPageAndPullMergesNewOnes() throws Exception {
        String ana = signIn(server, "ana@example.com", "secret1");
        for (int i = 1; i <= 11; i++) {
            // Eleven posts tagged #guitar give the topic's wall more than one page.
            server.call(ana, "POST post/new", "text", "Guitar lesson number " + i + " #guitar");
        }
        TopicActivity topic = open("guitar");
        // After this click the pager must be on the WALL page.
        topic.findViewById(R.id.info_button).performClick();
        assertEquals(TopicActivity.WALL, ((ViewPager) topic.findViewById(R.id.topic_pager)).getCurrentItem());
        ListView list = ((PullToRefreshListFragment) topic.getSupportFragmentManager()
                .findFragmentById(R.id.bananitypulltorefresh_fragment)).getPullToRefreshListView().lv;
        waitFor("two pages", () -> {
            // Each poll scrolls to the last row, which lets the wall ask for its next page; a
            // count of 11 means the second page was loaded.
            list.setSelection(list.getCount() - 1);
            return topic.wall.adapter != null && topic.wall.adapter.getCount() == 11;
        });
        // The newest post comes first: number 11 at position 0 and number 1 at position 10.
        assertEquals("Guitar lesson number 11 #guitar", post(topic, 0));
        assertEquals("Guitar lesson number 1 #guitar", post(topic, 10));

        server.call(ana, "POST post/new", "text", "Fresh strings today #guitar");
        // Scrolling to the top first makes the drag below a pull from the top of the list.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        View pulled = (View) list.getParent();
        long t = SystemClock.uptimeMillis();
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100},
                {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            // The touches go to the list's parent: a press at y 10 is dragged to 100 and then 400
            // and released there, a pull of 390 pixels at x 20.
            pulled.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], 20, step[1], 0));
        }
        // The single new post is merged in front of the 11 already shown.
        waitFor("the new post", () -> topic.wall.adapter.getCount() == 12);
        assertEquals("Fresh strings today #guitar", post(topic, 0));
        assertEquals("Guitar lesson number 11 #guitar", post(topic, 1));
    }

    @Test
    public void topicInfoShowsProfileMasterAndRelatedTopics() throws Exception {
        signIn(server, "ana@example.com", "secret1");
        String admin = (String) login(server, "admin@example.com", "admin123").get("oauth_token");
        // A second follower of smoothies, from the admin account, is set up before the info page
        // loads.
        server.call(admin, "POST bananity/follow", "id", server.topicId("smoothies"), "follow", "1", "block", "0");
        TopicActivity topic = openInfo("bananas");
        assertEquals("#bananas", text(topic, R.id.bananitytitle_text));
        assertEquals("Everything about bananas: varieties, ripeness and recipes.", text(topic, R.id.description_text));
        // One follower shows with the singular label.
        assertEquals("1", text(topic, R.id.numberfollowers_text));
        assertEquals(topic.getString(R.string.follower), text(topic, R.id.followers_text));
        assertEquals("@ana", text(topic, R.id.masteruser_text));
        topic.findViewById(R.id.master_layout).performClick();
        assertEquals("ana", started(topic, UserProfileActivity.class).getStringExtra("selectedUserNick"));

        ViewGroup related = (ViewGroup) topic.findViewById(R.id.relatedtags_layout);
        assertEquals(3, related.getChildCount());
        // The parent of the #smoothies text is its related-topic row, which holds its sponsored
        // mark, tag text and small follow button.
        View smoothies = (View) findText(related, "#smoothies").getParent();
        assertEquals(View.VISIBLE, smoothies.findViewById(R.id.sponsored_text).getVisibility());
        smoothies.findViewById(R.id.tag_text).performClick();
        // Tapping a related tag opens TopicActivity with that topic's parcel under "telvetec".
        assertEquals(server.topicId("smoothies"), ((Topic) started(topic, TopicActivity.class).getParcelableExtra("telvetec")).topicId);
        // After a related topic's unfollow, a declined unfollow of this topic keeps its own count.
        smoothies.findViewById(R.id.smallfollow_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        topic.findViewById(R.id.follow_toggle).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1", text(topic, R.id.numberfollowers_text));

        TopicActivity running = openInfo("running");
        // A topic without a master hides the whole master row.
        assertEquals(View.GONE, running.findViewById(R.id.master_layout).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w320dp-h2000dp")
    public void headerReadsOnOneLineAndATopicOpenedByIdTakesItsTitle() throws Exception {
        signIn(server, "ana@example.com", "secret1");
        // The parcel carries only an id and no title, so the shown title must come from the loaded
        // profile.
        Topic byId = new Topic();
        byId.topicId = server.topicId("running");
        TopicActivity topic = Robolectric.buildActivity(TopicActivity.class, new Intent().putExtra("telvetec", byId)).setup().get();
        waitFor("the profile", () -> topic.findViewById(R.id.bananityinfoinfo_layout).getVisibility() == View.VISIBLE);
        assertEquals("#running", text(topic, R.id.bananitytitle_text));
        assertEquals("#running", topic.getSupportActionBar().getTitle().toString());
        // Line counts are read only after posted layout work has run, on the 320dp-wide screen set
        // for this test.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[] {R.id.bananitytitle_text, R.id.numberfollowers_text, R.id.followers_text}) {
            assertEquals(1, ((TextView) topic.findViewById(id)).getLineCount());
        }
    }

    @Test
    public void followTogglesStayInStepAndFollowOnServer() throws Exception {
        String ana = signIn(server, "ana@example.com", "secret1"), music = server.topicId("music");
        TopicActivity topic = openInfo("music");
        ToggleButton follow = (ToggleButton) topic.findViewById(R.id.follow_toggle);
        ToggleButton fromInfo = (ToggleButton) topic.findViewById(R.id.followfrominfo_toggle);
        assertFalse(follow.isChecked());
        // The count starts at 1 and moves to 2 as soon as the toggle is clicked, before the server
        // has confirmed.
        assertEquals("1", text(topic, R.id.numberfollowers_text));
        follow.performClick();
        // Clicking one toggle also checks the other.
        assertTrue(fromInfo.isChecked());
        assertEquals("2", text(topic, R.id.numberfollowers_text));
        // The server copy is polled until it reports the follow, and its follower count must then
        // be 2 as well.
        waitFor("followed", () -> get(server, ana, "GET bananity/profile", "id", music, "following") == 1);
        assertEquals(2, get(server, ana, "GET bananity/profile", "id", music, "nfollows"));

        fromInfo.performClick();
        // Declining the confirmation leaves both toggles checked.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(fromInfo.isChecked() && follow.isChecked());
        fromInfo.performClick();
        // Confirming unchecks both toggles and puts the count back to 1 right away.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(follow.isChecked());
        assertEquals("1", text(topic, R.id.numberfollowers_text));
        waitFor("unfollowed", () -> get(server, ana, "GET bananity/profile", "id", music, "following") == 0);
    }

    @Test
    public void blockedTopicUnblocksOnTapAndFailuresShowTheirErrors() throws Exception {
        String ana = signIn(server, "ana@example.com", "secret1"), travel = server.topicId("travel");
        // The topic is set to blocked on the server before the screen opens.
        server.call(ana, "POST bananity/follow", "id", travel, "follow", "0", "block", "1");
        TopicActivity topic = openInfo("travel");
        ToggleButton follow = (ToggleButton) topic.findViewById(R.id.follow_toggle);
        assertEquals(topic.getString(R.string.blocked), follow.getText().toString());
        follow.performClick();
        // A single tap on a blocked topic changes the button text to follow, and the server then
        // reports it as not followed.
        assertEquals(topic.getString(R.string.follow), follow.getText().toString());
        waitFor("unblocked", () -> get(server, ana, "GET bananity/profile", "id", travel, "following") == 0);

        settle();
        // After settling pending work the server is stopped, so the next follow and the next topic
        // load both fail.
        server.stop();
        follow.performClick();
        // The %@ placeholder in the string resource is replaced with the topic tag to build the
        // expected toast text.
        String followError = topic.getString(R.string.error_follow).replace("%@", "#travel");
        waitFor(followError, () -> followError.equals(ShadowToast.getTextOfLatestToast()));
        // The failed follow leaves the toggle unchecked.
        assertFalse(follow.isChecked());
        TopicActivity failed = open("travel");
        String loadError = topic.getString(R.string.error_telvetec_info).replace("%@", "#travel");
        waitFor(loadError, () -> loadError.equals(ShadowToast.getTextOfLatestToast()));
        // A topic whose info cannot load shows its error and finishes the screen.
        assertTrue(failed.isFinishing());
    }

    @Test
    public void recreatedScreenKeepsItsTopicAndBrokenPostEntriesAreLeftOut() throws Exception {
        signIn(server, "ana@example.com", "secret1");
        TopicActivity topic = openInfo("bananas");
        waitFor("the wall", () -> topic.wall.adapter != null);
        // The broken page is handed straight to the wall; a count of 0 shows its entries were all
        // left out.
        topic.wall.requestSucceded(brokenPostPage(), Api.ApiReturnType.kBTYTelvetecWall);
        assertEquals(0, topic.wall.adapter.getCount());

        ActivityController<TopicActivity> controller = Robolectric.buildActivity(TopicActivity.class, topic.getIntent()).setup();
        // recreate() rebuilds the activity from the same intent, and the new instance must load
        // the same topic again.
        controller.recreate();
        TopicActivity again = controller.get();
        waitFor("the profile again", () -> again.findViewById(R.id.bananityinfoinfo_layout).getVisibility() == View.VISIBLE);
        assertEquals("#bananas", text(again, R.id.bananitytitle_text));
    }

    /** Opens the topic as the app's lists do: a Topic parcel in "telvetec". */
    private TopicActivity open(String name) {
        Topic topic = new Topic();
        topic.topicId = server.topicId(name);
        topic.title = name;
        return Robolectric.buildActivity(TopicActivity.class, new Intent().putExtra("telvetec", topic)).setup().get();
    }

    private TopicActivity openInfo(String name) throws Exception {
        TopicActivity topic = open(name);
        waitFor("the profile", () -> topic.findViewById(R.id.bananityinfoinfo_layout).getVisibility() == View.VISIBLE);
        return topic;
    }

    private static String post(TopicActivity topic, int position) {
        // fromHtml strips the markup, so the post text is compared as plain text.
        return Html.fromHtml(((Post) topic.wall.adapter.getItem(position)).comment).toString();
    }

    private static String text(TopicActivity topic, int id) {
        return ((TextView) topic.findViewById(id)).getText().toString();
    }
}
