/*
 * Tests, run under Robolectric on ServerTestCase, that server answers are parsed right, that posts
 * go into and come back out of the local database, that answers with no body make their requests
 * fail, and that parcels keep what screens pass between them. Each test builds its own input. The
 * asynchronous tests collect callback results in a list and poll with waitFor until it fills. The
 * one test that changes the default time zone puts it back in a finally block, so later tests see
 * the zone they expect.
 */
package com.evtenor.telvetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.sun.net.httpserver.HttpServer;
import com.telvetec.api.Api;
import com.telvetec.api.ApiResponseParser;
import com.telvetec.api.DatabaseHelper;
import com.telvetec.model.Notification;
import com.telvetec.model.Post;
import com.telvetec.model.Topic;
import com.telvetec.model.User;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** What every screen rests on: answers parsed, the local database, answers without a body, parcels. */
public class ApiTest extends ServerTestCase {

    @Test
    public void ageLabelsCountFromNowInAZoneOutOfDaylightSaving() throws Exception {
        // Kept so the finally block can restore the process-wide default, whatever the assertion
        // does.
        TimeZone saved = TimeZone.getDefault();
        TimeZone zone = TimeZone.getTimeZone("America/New_York");
        // If New York is observing daylight saving right now, Sydney is tried instead.
        if (zone.inDaylightTime(new Date())) {
            zone = TimeZone.getTimeZone("Australia/Sydney");
        }
        TimeZone.setDefault(zone);
        try {
            // The timestamp is written in UTC, so timeSinceDate has to read it as UTC and not as
            // the default zone set above.
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            // 121 minutes rather than 120 gives one minute of slack past the two-hour mark, so the
            // label should read "2h" and not "1h".
            String twoHoursAgo = utc.format(new Date(System.currentTimeMillis() - 121 * 60_000));
            assertEquals("2h", new ApiResponseParser().timeSinceDate(twoHoursAgo));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void postWithAnEmptyMediaObjectHasNoMedia() throws Exception {
        // text_media is present but empty; the post must end with a zero-length mediaArray.
        Post post = new ApiResponseParser().parsePost(new JSONObject("{\"id\":\"p1\",\"text\":\"Hi\",\"text_media\":{}}"));
        assertEquals(0, post.mediaArray.length);
    }

    @Test
    public void postsStoredThenReadAtOnceThroughOneHelper() throws Exception {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        List<Object> read = new ArrayList<>();
        // Each result the helper reads is handed to this delegate, so read.get(0) is the list of
        // posts from the read below.
        db.delegate = read::add;
        Post post = new Post();
        post.postId = "p1";
        post.comment = "Stored";
        db.addPosts(Arrays.asList(post), true);
        db.getPostsOfType(1);
        // The read answers asynchronously, so the test polls until the delegate has been called.
        waitFor("the stored post", () -> !read.isEmpty());
        assertEquals("Stored", ((Post) ((List<?>) read.get(0)).get(0)).comment);
    }

    @Test
    public void answersWithoutABodyFailTheirRequests() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            // 204 with a length of -1 sends headers only, with no body at all.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        empty.start();
        try {
            // Points Api at the local server; commit() writes at once, so the Api built next reads
            // the new address.
            prefs().edit().putString("server_url", "http://127.0.0.1:" + empty.getAddress().getPort() + "/").commit();
            List<Api.ApiReturnType> failed = new ArrayList<>();
            Api api = new Api(new Api.ApiDelegate() {
                @Override
                public void requestSucceded(JSONObject json, Api.ApiReturnType type) {
                }

                @Override
                public void requestFailed(int code, Api.ApiReturnType type) {
                    failed.add(type);
                }
            }, RuntimeEnvironment.getApplication());
            api.getWall(0);
            api.deleteComment("p1");
            // The two requests fail independently and in no set order, hence the size check and
            // containsAll.
            waitFor("both failures", () -> failed.size() == 2);
            assertTrue(failed.containsAll(Arrays.asList(Api.ApiReturnType.kBTYWall, Api.ApiReturnType.kBTYDeleteComment)));
        } finally {
            empty.stop(0);
        }
    }

    @Test
    public void parcelsKeepReadFlagTopicListsAndLastAction() {
        Topic related = new Topic();
        related.topicId = "t2";
        User user = new User();
        user.userId = "u1";
        Topic topic = new Topic();
        topic.topicId = "t1";
        topic.relatedBananities = Arrays.asList(related);
        topic.mentionedBananities = Arrays.asList(related);
        topic.otherAlias = Arrays.asList(related);
        topic.mentionedUsers = Arrays.asList(user);
        // Round trip through a Parcel; every list field must come back holding the same topic or
        // user.
        Topic copied = copy(topic);
        assertEquals("t2", copied.relatedBananities.get(0).topicId);
        assertEquals("t2", copied.mentionedBananities.get(0).topicId);
        assertEquals("t2", copied.otherAlias.get(0).topicId);
        assertEquals("u1", copied.mentionedUsers.get(0).userId);

        Notification notification = new Notification();
        notification.read = true;
        notification.topic = related;
        assertTrue(copy(notification).read);
        assertEquals("t2", copy(notification).topic.topicId);

        Post post = new Post();
        post.lastActionType = 1;
        assertEquals(1, copy(post).lastActionType);
    }

    /**
     * Writes the value, rewinds to the start and reads it back with the class loader of the
     * value's own class.
     */
    private static <T extends Parcelable> T copy(T value) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(value, 0);
        parcel.setDataPosition(0);
        return parcel.readParcelable(value.getClass().getClassLoader());
    }
}
