/*
 * Drives the search screens through Robolectric against the server the base class starts, signing
 * in first so each request carries the user's OAuth prefs. Tests type into the action-bar
 * SearchView, then poll with waitForRows until the progress view is gone and the adapter holds the
 * expected count. They build rows straight from the adapter to check texts and images. A pick is
 * handed back by copying the search activity's result intent into TabBarActivity.receiveResult,
 * and the next started activity shows where the tab bar routes a topic or a user. The static
 * helpers signIn, call and text are reused by SettingsTest.
 */
package com.evtenor.telvetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.widget.SearchView;
import com.telvetec.api.Api;
import com.telvetec.api.ApiResponseParser;
import com.telvetec.model.Login;
import com.telvetec.model.Topic;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** SearchActivity from the tab bar's search action, and AutocompleteActivity, against the replacement server. */
public class SearchTest extends ServerTestCase {

    @Before
    public void signInAna() throws Exception {
        signIn("ana@example.com", "secret1");
    }

    @Test
    public void topicSearchListsMatchesAndTabBarOpensPickedTopic() throws Exception {
        // setup() takes the tab bar through create, start and resume, so its options menu can be
        // built and used.
        TabBarActivity tabBar = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        // The Search item is found by its title in a newly built menu, and selecting it should
        // start SearchActivity; that intent is kept because receiveResult later matches the result
        // by it.
        tabBar.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(tabBar).findMenuItem(tabBar.getString(R.string.search)));
        Intent opened = shadowOf(tabBar).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, opened).setup().get();
        SearchView query = searchView(search);

        // The uppercase query still yields the lowercase-titled topic.
        query.setQuery("BA", false);
        View row = row(waitForRows(search, 1), 0);
        assertEquals("#bananas", text(row, R.id.title_text));
        // Tags are joined with " · ".
        assertEquals("banana · platano", text(row, R.id.tags_text));
        // This topic is followed by the signed-in user, so the label shows; the unfollowed match
        // below has it GONE.
        assertEquals(View.VISIBLE, row.findViewById(R.id.following_text).getVisibility());
        assertNotNull(((ImageView) row.findViewById(R.id.telvetec_image)).getDrawable());

        // A one-letter query does not search: the explanation panel comes back and the result list
        // hides.
        query.setQuery("m", false);
        assertEquals(View.VISIBLE, search.findViewById(R.id.searchexplanation_layout).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.searchresults_list).getVisibility());

        // "jog" matches the topic keyed "running" on the server, whose title is "jogging" and
        // whose tag text is "running".
        query.setQuery("jog", false);
        row = row(waitForRows(search, 1), 0);
        assertEquals("running", text(row, R.id.tags_text));
        assertEquals(View.GONE, row.findViewById(R.id.following_text).getVisibility());
        // The click only sets the search activity's result; Robolectric does not deliver it, so it
        // is passed to the tab bar under the intent that opened the search.
        row.performClick();
        shadowOf(tabBar).receiveResult(opened, Activity.RESULT_OK, picked(search));
        Intent topic = shadowOf(tabBar).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        // The picked topic travels as the parcelable extra "telvetec".
        Topic picked = topic.getParcelableExtra("telvetec");
        assertEquals(server.topicId("running"), picked.topicId);
        assertEquals("jogging", picked.title);
    }

    @Test
    public void userSearchSwitchesModeAndTabBarOpensPickedProfile() throws Exception {
        TabBarActivity tabBar = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        // Starting for result with TabBarActivity.SEARCH records the request, so receiveResult can
        // match it; this is a second way in besides the menu item.
        Intent opened = new Intent(tabBar, SearchActivity.class);
        tabBar.startActivityForResult(opened, TabBarActivity.SEARCH);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, opened).setup().get();
        searchView(search).setQuery("in", false);
        // In topic mode "in" matches two topics; waiting for them fills the list before the mode
        // switches.
        waitForRows(search, 2);

        // Before its search answers, the list shows the other mode's rows (none yet), not stale ones.
        PausedExecutorService tasks = new PausedExecutorService();
        // Queuing AsyncTasks on a paused executor holds the user search unanswered while the
        // switch redraws the list.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        search.findViewById(R.id.users_button).performClick();
        // 50 ms of looper time lets the switch's UI work run while the search stays queued.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        assertEquals(0, ((ListView) search.findViewById(R.id.searchresults_list)).getChildCount());
        // The default executor is restored before the queued tasks run, so tasks started after
        // this point run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        tasks.runAll();
        View row = row(waitForRows(search, 1), 0);
        assertEquals("@admin", text(row, R.id.title_text));
        assertEquals("Site Admin", text(row, R.id.realname_text));
        assertEquals(View.VISIBLE, row.findViewById(R.id.following_text).getVisibility());
        assertNotNull(((ImageView) row.findViewById(R.id.user_image)).getDrawable());
        row.performClick();
        shadowOf(tabBar).receiveResult(opened, Activity.RESULT_OK, picked(search));
        Intent profile = shadowOf(tabBar).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // A picked user opens the profile screen with the nick, without its leading "@", under
        // "selectedUserNick".
        assertEquals("admin", profile.getStringExtra("selectedUserNick"));
    }

    @Test
    public void autocompleteShowsSuggestionsThenResultsAndReturnsPick() throws Exception {
        // A single suggestion titled "music" is passed in, and the list shows it before any query
        // is typed.
        ArrayList<Topic> suggestions = new ArrayList<Topic>(List.of(new Topic()));
        suggestions.get(0).title = "music";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AutocompleteActivity.class)
                .putExtra("state", AutocompleteActivity.BANANITIES).putParcelableArrayListExtra("suggested", suggestions);
        AutocompleteActivity activity = Robolectric.buildActivity(AutocompleteActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.searchresults_list);
        assertEquals("#music", text(row(list, 0), R.id.title_text));
        SearchView query = searchView(activity);

        query.setQuery("zzz", false);
        // A query with no match raises the not-found toast and empties the list, suggestions
        // included.
        waitFor("not found", () -> activity.getString(R.string.not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getAdapter().getCount());
        // A query cut short while its search runs brings the suggestions back.
        query.setQuery("in", false);
        waitForRows(activity, 2);
        // "gu" starts a search and is cut back at once to one letter; getChildCount counts
        // laid-out rows, so the wait ends once only the suggestion row is drawn.
        query.setQuery("gu", false);
        query.setQuery("g", false);
        waitFor("suggestion row", () -> list.getChildCount() == 1);
        assertEquals("#music", text(list.getChildAt(0), R.id.title_text));

        query.setQuery("smo", false);
        waitForRows(activity, 1);
        View row = row(list, 0);
        assertEquals("#smoothies", text(row, R.id.title_text));
        // Autocomplete rows put tags in subtitle_text rather than tags_text as on the search
        // screen.
        assertEquals("fruit · bananas", text(row, R.id.subtitle_text));
        row.performClick();
        // The click sets this activity's own result, and the topic is read back from its result
        // intent.
        assertEquals(server.topicId("smoothies"), ((Topic) picked(activity).getParcelableExtra("telvetec")).topicId);
    }

    @Test
    public void failedSearchShowsErrorToast() throws Exception {
        // Port 1 on the loopback address has the request fail to connect, so the search takes its
        // failure path.
        prefs().edit().putString("server_url", "http://127.0.0.1:1/").commit();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        searchView(search).setQuery("bananas", false);
        waitFor("error toast", () -> search.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the screen falls back to the explanation panel.
        assertEquals(View.VISIBLE, search.findViewById(R.id.searchexplanation_layout).getVisibility());
    }

    /** Signs in through Api.login and writes the prefs MainActivity writes at login. */
    static void signIn(String email, String password) throws Exception {
        // The login answer's "data" object holds the nick, ids, name, type, OAuth token pair and
        // picture that are stored below.
        Login l = new ApiResponseParser().parseLogin(call(api -> api.login(email, password, "")).getJSONObject("data"));
        // commit() writes synchronously, so the next Api call already finds these keys.
        prefs().edit().putString("nick", l.nick).putString("id", l.userId).putString("name", l.name).putInt("type", l.type)
                .putString("oauth_token", l.oauthToken).putString("oauth_token_secret", l.oauthTokenSecret)
                .putString("profile_img", l.profileImage).commit();
    }

    /** Makes one Api request with the signed-in user's prefs and returns the server's answer. */
    static JSONObject call(Consumer<Api> request) throws Exception {
        // One-element arrays let the anonymous delegate, which may only capture effectively final
        // locals, hand back its answer.
        final JSONObject[] answer = new JSONObject[1];
        final boolean[] failed = new boolean[1];
        // The Consumer issues one request on a new Api whose delegate records either the answer or
        // a failure.
        request.accept(new Api(new Api.ApiDelegate() {
            public void requestSucceded(JSONObject json, Api.ApiReturnType type) {
                answer[0] = json;
            }

            public void requestFailed(int code, Api.ApiReturnType type) {
                failed[0] = true;
            }
        }, RuntimeEnvironment.getApplication()));
        // Answers arrive asynchronously, so the looper is pumped until either callback fires; a
        // failure then ends the test at assertNotNull.
        waitFor("an answer", () -> answer[0] != null || failed[0]);
        assertNotNull("request failed", answer[0]);
        return answer[0];
    }

    /** The activity's options menu, built as the action bar builds it. */
    private static RoboMenu menu(SherlockFragmentActivity activity) {
        // Running onCreatePanelMenu on a RoboMenu applies the activity's own menu setup, so each
        // call yields newly built items.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /**
     * Takes the first menu item as the search item.
     */
    private static SearchView searchView(SherlockFragmentActivity activity) {
        // ABS wraps a collapsible action view in a FrameLayout for the native menu.
        return (SearchView) ((android.view.ViewGroup) menu(activity).getItem(0).getActionView()).getChildAt(0);
    }

    private static ListView waitForRows(final Activity activity, final int count) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.searchresults_list);
        // A matching count alone could be read mid-search or while the list is hidden, so
        // visibility and the progress view are checked too.
        waitFor(count + " rows", () -> list.getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.searching_progress).getVisibility() == View.GONE
                && list.getAdapter().getCount() == count);
        return list;
    }

    private static View row(ListView list, int position) {
        // Passing no recycled view builds a fresh row, which works even for positions the list has
        // not laid out.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Intent picked(Activity activity) {
        // Fails unless the activity ended with RESULT_OK, then returns its result intent for
        // forwarding.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }
}
