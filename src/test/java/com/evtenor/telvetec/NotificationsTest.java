/*
 * Covers the tab bar's notifications page, the notifications the server creates for each event,
 * and GCM push handling, using Robolectric against the ServerTestCase server. pauseTasks sends
 * every AsyncTask to a paused executor, so database and network work runs only when a test calls
 * settle, which alternates running queued tasks and idling the main looper until no task is left.
 * Tests set up data with server.call using tokens from login, or write the app's sign-in prefs
 * directly through signIn, then build TabBarActivity and read its list with list, ids, item and
 * text. Push tests send a broadcast to the manifest's receiver and run the started
 * GCMIntentService by hand through receive and runService before inspecting the system
 * notification posted.
 */
package com.evtenor.telvetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.handmark.pulltorefresh.extras.listfragment.PullToRefreshListFragment;
import com.telvetec.api.Api;
import com.telvetec.api.DatabaseHelper;
import com.telvetec.model.Notification;
import com.telvetec.model.Topic;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The notifications page and its rows, the server's notifications, push messages. */
public class NotificationsTest extends ServerTestCase {
    /**
     * The action of GCM message broadcasts, which the manifest's receiver passes on to
     * GCMIntentService.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private final Application app = RuntimeEnvironment.getApplication();
    /** AsyncTasks (database and network) run only in settle(), so each step is seen in order. */
    private final PausedExecutorService tasks = new PausedExecutorService();

    @Before
    public void pauseTasks() {
        // This runs before each test, so AsyncTasks started by activities built later in the test
        // are queued on tasks and not run at once.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    @Test
    public void pageShowsCacheThenServerPagesAndRefreshes() throws Exception {
        String admin = token("admin@example.com", "admin123");
        // Twenty mentions of ana plus the seed's three master titles give her 23 notifications.
        for (int i = 0; i < 20; i++) {
            server.call(admin, "POST post/new", "text", "Hello @ana, number " + i + " #music");
        }
        // A notification written straight to the local database before sign-in stands for a cache
        // from an earlier session.
        Notification cached = new Notification();
        cached.notificationId = "cached";
        new DatabaseHelper(app).addNotification(cached);
        settle();
        signIn("ana@example.com", "secret1");
        TabBarActivity activity = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        ListView list = list(activity);
        // One round of tasks and looper shows only the cached row; the following settle brings in
        // the server's first page.
        tasks.runAll();
        idle();
        assertEquals(List.of("cached"), ids(list));

        // page 0 (20 of 23) replaces the cache and is stored; its last row asks for page 1, then page 2 is empty
        settle();
        assertEquals(20, ids(list).size());
        assertTrue(storedIds().containsAll(ids(list)));
        // Showing row 19, the last of page 0, asks for page 1: 23 rows, with two footer views
        // still attached.
        showRow(list, 19);
        assertEquals(23, ids(list).size());
        assertEquals(2, list.getFooterViewsCount());
        // Showing the last row asks for page 2, which comes back empty, so one footer is removed
        // and the row count stays at 23.
        showRow(list, 22);
        assertEquals(1, list.getFooterViewsCount());
        assertEquals(23, ids(list).size());

        // a pull at the top merges page 0 in at the front
        List<String> before = ids(list);
        // The follow adds one new notification for ana, so after the pull the previous 23 ids sit
        // at positions 1 to 23.
        server.call(admin, "POST user/relation", "id", server.userId("ana"), "relation", "1");
        pull(list);
        assertEquals(before, ids(list).subList(1, 24));

        // showing the page asks for the unread count, and a positive one refreshes it
        server.call(admin, "POST post/new", "text", "Again @ana, at #music");
        // Changing to the page asks for the unread count; the new mention makes it positive, so
        // the list refreshes to 25 rows with the mention, type 0, first.
        activity.changeToPage(TabBarActivity.NOTIFICATIONS);
        settle();
        assertEquals(25, ids(list).size());
        assertEquals(0, item(list, 0).type);
    }

    @Test
    public void rowsShowEachTypeAndOpenTheirTarget() throws Exception {
        String ana = signIn("ana@example.com", "secret1");
        String admin = token("admin@example.com", "admin123");
        // ana's own post is the one later replied to and voted on.
        String anaPost = id(server.call(ana, "POST post/new", "text", "My #fruit salad today"));
        server.call(admin, "POST post/reply", "id", anaPost, "text", "Yes @ana, lovely");
        server.call(admin, "POST post/vote", "id", anaPost, "vote", "1");
        server.call(admin, "POST user/relation", "id", server.userId("ana"), "relation", "1");
        String adminPost = id(server.call(admin, "POST post/new", "text", "Hey @ana see #music"));
        // Two #smoothies posts by admin take the master title from ana, and her posting then
        // deleting on #chess gives a win followed by a loss.
        server.call(admin, "POST post/new", "text", "More #smoothies please");
        server.call(admin, "POST post/new", "text", "Even more #smoothies");
        server.call(ana, "POST post/delete", "id", id(server.call(ana, "POST post/new", "text", "Learning #chess now")));
        TabBarActivity activity = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        settle();
        ListView list = list(activity);
        assertEquals(11, ids(list).size()); // and three seed master titles

        Object[][] rows = { // type, message, icon, user line, topic line, target
            {1001, R.string.autolose_master, R.drawable.n_notifications_master_lose, null, "#chess", "#chess"},
            {1000, R.string.win_master, R.drawable.n_notifications_master_win, null, "#chess", "#chess"},
            {1001, R.string.lose_master, R.drawable.n_notifications_master_lose, "@admin", "#smoothies", "#smoothies"},
            {0, R.string.mentioned_you, R.drawable.n_notifications_mention, "@admin", "Hey @ana see #music", adminPost},
            {3, R.string.follows_you, R.drawable.p_profile_favorite, "@admin", null, "@admin"},
            {7, R.string.loved_your_post, R.drawable.n_notifications_love, "@admin", "My #fruit salad today", anaPost},
            {1, R.string.mentioned_you, R.drawable.n_notifications_mention, "@admin", "Yes @ana, lovely", anaPost},
            {1000, R.string.win_master, R.drawable.n_notifications_master_win, null, "#fruit", "#fruit"}};
        // Rows are newest first and each is checked for type, message, icon, user line, topic or
        // post line (null when hidden), unread marker and the screen its tap opens.
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], item(list, i).type);
            // Passing no recycled view makes the adapter build a fresh row for every position.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(app.getString((Integer) rows[i][1]), text(row, R.id.message_text));
            assertEquals(rows[i][2], shadowOf(((ImageView) row.findViewById(R.id.notificationicon_image)).getDrawable())
                    .getCreatedFromResId());
            assertEquals(rows[i][3], text(row, R.id.user_text));
            assertEquals(rows[i][4], text(row, R.id.telvetec_text));
            assertEquals(View.VISIBLE, row.findViewById(R.id.unread_image).getVisibility());
            row.performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            // The opened target is reduced to one string: "#" and the topic title, "@" and the
            // nick, or else the post id.
            String target = opened.hasExtra("telvetec") ? "#" + ((Topic) opened.getParcelableExtra("telvetec")).title
                    : opened.hasExtra("selectedUserNick") ? "@" + opened.getStringExtra("selectedUserNick")
                    : opened.getStringExtra("post_id");
            assertEquals(rows[i][5], target);
            // The expected screen follows from that prefix: # opens TopicActivity, @ opens
            // UserProfileActivity, and a post id opens RepliesActivity.
            assertEquals((target.startsWith("#") ? TopicActivity.class : target.startsWith("@")
                    ? UserProfileActivity.class : RepliesActivity.class).getName(), opened.getComponent().getClassName());
        }

        // handed out once, they come back read
        pull(list);
        // After the pull, the first row's unread marker is hidden because the server has marked it
        // read.
        assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.unread_image).getVisibility());
    }

    @Test
    public void eventsMakeNotificationsForTheUserConcerned() throws Exception {
        String ana = signIn("ana@example.com", "secret1");
        String admin = token("admin@example.com", "admin123");
        assertEquals(3, call(api -> api.getUnreadNotifications()).getInt("data")); // seed: ana masters three topics

        String anaPost = id(server.call(ana, "POST post/new", "text", "Ripe #fruit today"));
        server.call(ana, "POST post/vote", "id", anaPost, "vote", "1"); // one's own: no notification
        server.call(admin, "POST post/new", "text", "Morning @ana at #music");
        server.call(admin, "POST user/relation", "id", server.userId("ana"), "relation", "1");
        server.call(admin, "POST post/vote", "id", anaPost, "vote", "1");
        server.call(admin, "POST post/vote", "id", anaPost, "vote", "1"); // already voted: none
        server.call(admin, "POST post/new", "text", "Mango #fruit now");
        server.call(admin, "POST post/new", "text", "Kiwi #fruit now");
        // Five new events count: ana's post wins her #fruit, the mention, the follow, admin's
        // first vote, and admin's two #fruit posts taking the title back.
        assertEquals(3 + 5, call(api -> api.getUnreadNotifications()).getInt("data"));
        JSONArray page = call(api -> api.getNotifications(0)).getJSONArray("data");
        for (int i = 0; i < 5; i++) {
            // The types run newest first: lose master, vote, follow, mention, win master.
            assertEquals(new int[] {1001, 7, 3, 0, 1000}[i], page.getJSONObject(i).getInt("type"));
        }
        // The newest, the lost title, names admin, who took it.
        assertEquals("admin", page.getJSONObject(0).getString("usr_nick"));
        // Fetching page 0 marked the notifications read, so the unread count drops to zero.
        assertEquals(0, call(api -> api.getUnreadNotifications()).getInt("data"));

        // the new master of #fruit is told too (seed: a mention by ana and two titles)
        signIn("admin@example.com", "admin123");
        // Admin's three seed notifications plus the #fruit title won give 4, and the newest is the
        // win, type 1000.
        assertEquals(3 + 1, call(api -> api.getUnreadNotifications()).getInt("data"));
        assertEquals(1000, call(api -> api.getNotifications(0)).getJSONArray("data").getJSONObject(0).getInt("type"));
    }

    @Test
    public void pushRegistersAtStartAndEmailLoginSendsTheId() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starting MainActivity starts GCMIntentService for registration, which is run by hand
        // until it stops itself.
        runService(shadowOf(app).getNextStartedService());
        String regId = GCMRegistrar.getRegistrationId(app);
        assertTrue(regId.startsWith("standin-"));
        // Registration also reports itself through the log under the TELVETEC tag.
        assertTrue(ShadowLog.getLogsForTag("TELVETEC").stream().anyMatch(
                l -> l.msg.equals("Received push notification! With message: Your device registred with GCM")));

        main.login("ana@example.com", "secret1"); // what the login page's button calls
        settle();
        assertEquals(TabBarActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The server keeps exactly that registration id as ana's push token.
        assertEquals(Set.of(regId), server.pushTokens("ana"));
    }

    @Test
    public void pushMessageNotifiesAndOpensItsTarget() throws Exception {
        signIn("ana@example.com", "secret1");
        // A type 0 push for post 2 is received as a mention from admin.
        receive(new Intent(RECEIVE).putExtra("text", "@admin mentioned you").putExtra("type", "0")
                .putExtra("from_usr_nick", "admin").putExtra("from_usr_id", server.userId("admin"))
                .putExtra("post_id", "2").putExtra("telvetec_id", server.topicId("bananas")));
        // The posted notification with the latest "when" is taken as the one just shown.
        android.app.Notification shown = lastNotification();
        assertEquals("@admin mentioned you", shadowOf(shown).getContentText().toString());

        // opening it starts the tab bar on its notifications page, which opens the post's replies
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        // The content intent marks itself as coming from a push, and the tab bar uses that mark to
        // open its notifications page.
        assertTrue(open.getBooleanExtra("fromPushNotification", false));
        TabBarActivity tabBar = Robolectric.buildActivity(TabBarActivity.class, open).setup().get();
        assertEquals("2", opened(tabBar, RepliesActivity.class).getStringExtra("post_id"));

        // with the tab bar running, a master push comes through onNewIntent and opens its topic
        ActivityController<TabBarActivity> running = Robolectric.buildActivity(TabBarActivity.class).setup();
        // A tab bar started with no push extras opens on the WALL page.
        assertEquals(TabBarActivity.WALL, ((ViewPager) running.get().findViewById(R.id.tabbar_pager)).getCurrentItem());
        receive(new Intent(RECEIVE).putExtra("text", "You are the master of #fruit").putExtra("type", "1000")
                .putExtra("telvetec_id", server.topicId("fruit")));
        // The master push's content intent is delivered to the running tab bar as a new intent,
        // not through a new activity.
        running.newIntent(shadowOf(lastNotification().contentIntent).getSavedIntent());
        Topic topic = opened(running.get(), TopicActivity.class).getParcelableExtra("telvetec");
        assertEquals(server.topicId("fruit"), topic.topicId);
        // the first notification still opens its own post
        Notification first = shadowOf(shown.contentIntent).getSavedIntent().getParcelableExtra("notification");
        assertEquals("2", first.postId);
    }

    @Test
    public void recycledRowShowsOnlyItsOwnNotification() throws Exception {
        signIn("ana@example.com", "secret1");
        TabBarActivity activity = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        settle();
        // The follow row has a user and an image; the other, type 2, has only a post id.
        Notification follow = new Notification(), other = new Notification();
        follow.notificationId = "n1";
        follow.type = 3;
        follow.userNick = "admin";
        follow.userImg = "admin.png";
        other.notificationId = "n2";
        other.type = 2;
        other.postId = "2";
        activity.notifications.addNotificationsToTheFront(List.of(follow, other));
        ListView list = list(activity);
        // Row 0's view is passed in as the recycled view for row 1, so the adapter has to clear
        // whatever row 0 set on it.
        View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        // No message carries over from row 0's follow text, and the message line stays shown with
        // empty text.
        assertEquals("", text(row, R.id.message_text));
        assertNull(((ImageView) row.findViewById(R.id.notification_image)).getDrawable());
        // Earlier starts are cleared so that only a start caused by the tap below would be seen.
        shadowOf(activity).clearNextStartedActivities();
        // The second notification has no user, so tapping the user line must open nothing.
        row.findViewById(R.id.user_text).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deletedMessagesAndErrorsReachTheirHandlers() throws Exception {
        // A deleted-messages broadcast posts a notification whose text holds the count, here 4,
        // and whose intent carries no notification.
        receive(new Intent(RECEIVE).putExtra("message_type", "deleted_messages").putExtra("total_deleted", "4"));
        android.app.Notification shown = lastNotification();
        assertEquals(app.getString(R.string.gcm_deleted, 4), shadowOf(shown).getContentText().toString());
        assertNull(shadowOf(shown.contentIntent).getSavedIntent().getParcelableExtra("notification"));

        // A registration error goes back out as an app broadcast carrying the formatted error;
        // that broadcast is the last one sent, after the received intent itself.
        receive(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "ACCOUNT_MISSING"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(app.getString(R.string.gcm_error, "ACCOUNT_MISSING"), sent.get(sent.size() - 1).getStringExtra("message"));
    }

    // ------------------------------------------------------------------ helpers

    private Map<?, ?> login(String email, String password) {
        // The login call is made with no token, as an anonymous request.
        return (Map<?, ?>) server.call(null, "POST user/login", "email", email, "password", password);
    }

    /** A session of the user, as the sign-in call hands it out: its token. */
    private String token(String email, String password) {
        return (String) login(email, password).get("oauth_token");
    }

    /** Signs the user in on the app, writing the prefs the app writes at login; the token. */
    private String signIn(String email, String password) {
        Map<?, ?> data = login(email, password);
        // Only the prefs the app writes at login are filled in; commit writes them synchronously
        // so screens built afterwards read them.
        prefs().edit().putString("nick", (String) data.get("nick")).putString("id", (String) data.get("id"))
                .putString("name", (String) data.get("name")).putInt("type", ((Number) data.get("type")).intValue())
                .putString("oauth_token", (String) data.get("oauth_token"))
                .putString("oauth_token_secret", (String) data.get("oauth_token_secret")).commit();
        return (String) data.get("oauth_token");
    }

    private static String id(Object post) {
        return (String) ((Map<?, ?>) post).get("id");
    }

    /** One call of the app's Api as the signed-in user: the answer. */
    private JSONObject call(Consumer<Api> request) {
        // A one-element array carries the answer out of the anonymous delegate.
        final JSONObject[] answer = new JSONObject[1];
        request.accept(new Api(new Api.ApiDelegate() {
            @Override
            public void requestSucceded(JSONObject json, Api.ApiReturnType type) {
                answer[0] = json;
            }

            @Override
            public void requestFailed(int code, Api.ApiReturnType type) {
                throw new AssertionError("request failed: " + code);
            }
        }, app));
        // settle lets the queued network task and its callback run; if no success answer arrives,
        // the result is null.
        settle();
        return answer[0];
    }

    /** Runs the queued AsyncTasks and the main looper until nothing is left. */
    private void settle() {
        // The loop runs at least once and repeats while tasks remain, since the looper can queue
        // new tasks while it idles.
        do {
            tasks.runAll();
            idle();
        } while (tasks.hasQueuedTasks());
    }

    private static void idle() {
        // Moves the clock forward 300 ms, so anything posted with a shorter delay also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static ListView list(TabBarActivity activity) {
        // The list is reached through the pull-to-refresh fragment and its inner view's lv field.
        return ((PullToRefreshListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.notificationspulltorefresh_fragment)).getPullToRefreshListView().lv;
    }

    private static Notification item(ListView list, int position) {
        return (Notification) list.getAdapter().getItem(position);
    }

    private static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<String>();
        // Footers are subtracted from the adapter's count, which counts the footer views in its
        // total, so only notification rows are read.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            ids.add(item(list, i).notificationId);
        }
        return ids;
    }

    /** A shown TextView's text, or null when it is hidden. */
    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // Hidden lines come back null, which is why the expected rows use null for a line that
        // must not show.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The notification ids in the app's database. */
    private List<String> storedIds() {
        List<String> ids = new ArrayList<String>();
        // The local database's Notification table is read directly with a raw query.
        Cursor rows = new DatabaseHelper(app).getReadableDatabase().rawQuery("SELECT notificationId FROM Notification", null);
        while (rows.moveToNext()) {
            ids.add(rows.getString(0));
        }
        rows.close();
        return ids;
    }

    private void showRow(ListView list, int position) {
        // Scrolling to the row can ask for the next page, and settle lets that request complete.
        list.setSelection(position);
        settle();
    }

    /** A finger dragged down the list from its top, far enough to refresh. */
    private void pull(ListView list) {
        // Scrolls to the top first, since a pull refreshes only from the top of the list.
        showRow(list, 0);
        View view = (View) list.getParent();
        long t = SystemClock.uptimeMillis();
        // The events go to the list's parent, the pull-to-refresh wrapper; the finger goes down at
        // y 10 and is then moved in 50-pixel steps to 610.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 50; y <= 600; y += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, 10 + y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
        settle();
    }

    /** A GCM intent as the system delivers it: to the manifest's receiver, which starts GCMIntentService. */
    private void receive(Intent intent) throws Exception {
        // The package name is added as a category so the app's receiver gets the broadcast; idling
        // delivers it, and the receiver starts the service.
        app.sendBroadcast(intent.addCategory(app.getPackageName()));
        idle();
        runService(shadowOf(app).getNextStartedService());
    }

    /** Runs a started GCMIntentService as the system would, until it stops itself. */
    private void runService(Intent intent) throws Exception {
        // Every intent handed over must be for GCMIntentService.
        assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().get();
        // The start is delivered with flags 0 and start id 1, and the service runs its work until
        // it stops itself.
        service.onStartCommand(intent, 0, 1);
        waitFor("the service's work", () -> shadowOf(service).isStoppedBySelf());
        idle();
    }

    private android.app.Notification lastNotification() {
        List<android.app.Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // The notification with the largest "when" is the newest; get throws if none has been
        // posted.
        return all.stream().max(java.util.Comparator.comparingLong(n -> n.when)).get();
    }

    /** What the tab bar opened, once on its notifications page. */
    private Intent opened(TabBarActivity activity, Class<?> screen) {
        // Settling first lets the tab bar switch pages and start the target screen.
        settle();
        assertEquals(TabBarActivity.NOTIFICATIONS, ((ViewPager) activity.findViewById(R.id.tabbar_pager)).getCurrentItem());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        return opened;
    }
}
