/*
 * Drives the compose screens under Robolectric: sign-in, the tab bar, NewPostActivity, topic and
 * user picking in AutocompleteActivity, the picture preview in ImageAddedActivity and
 * RepliesActivity. Each test then checks both what is shown and what the test server stored,
 * through server.call. compose() signs in on its first call and caches the tab bar in tabs; every
 * call opens a fresh composer. send() waits for the composer to finish, feeds its result back to
 * the tab bar and waits for a new first card on the wall. Activity results are delivered by hand
 * through shadows with the saved intents composing and opened, and the main looper is idled after
 * clicks so posted work runs.
 */
package com.evtenor.telvetec;

import static com.evtenor.telvetec.RepliesTest.answer;
import static com.evtenor.telvetec.RepliesTest.login;
import static com.evtenor.telvetec.RepliesTest.started;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.handmark.pulltorefresh.extras.listfragment.PullToRefreshListFragment;
import com.telvetec.model.ConstantValues;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Writing posts (NewPostActivity, from the tab bar) and replies (RepliesActivity), against the replacement server. */
@Config(qualifiers = "h2000dp")
public class ComposeTest extends ServerTestCase {
    /**
     * Set by the first compose() of a test; JUnit builds a new instance for each test method, so
     * each test signs in once.
     */
    private TabBarActivity tabs;
    /** The intents that opened the new-post screen and ImageAddedActivity. */
    private Intent composing, opened;

    @Test
    public void postWithOneTopicLeadsTheWallWithItsTopicLink() throws Exception {
        NewPostActivity post = compose();
        // The share button only has to open PostSocialShareActivity; that screen is not driven
        // further.
        started(click(post, R.id.newpostshare_button), PostSocialShareActivity.class);
        Intent pick = started(click(post, R.id.newposttopic_button), AutocompleteActivity.class);
        // The topic button opens the picker in its topic mode with four suggestions ready before
        // anything is typed.
        assertEquals(AutocompleteActivity.BANANITIES, pick.getIntExtra("state", 0));
        assertEquals(4, pick.getParcelableArrayListExtra("suggested").size());
        // A null query taps one of the suggestions instead of searching.
        pick(post, pick, null, "#bananas");
        field(post).append("Ripe ones today");
        // The picked topic goes in front of the text typed afterwards.
        assertEquals("#bananas Ripe ones today", send(post));
        assertEquals("bty://bananityactivity?name=bananas&id=" + server.topicId("bananas"), link(0));
        Map<String, Object> stored = stored(0);
        // The server stores a topic as "#[id;name];", so a topic id of 7 gives "#[7;bananas];";
        // the same key must be the only entry in bties.
        String key = "#[" + server.topicId("bananas") + ";bananas];";
        assertEquals(key + " Ripe ones today", stored.get("text"));
        assertEquals(List.of(key), List.copyOf(((Map<?, ?>) stored.get("bties")).keySet()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tabBarShowsNewPostWholeAndItOpensTheComposer() throws Exception {
        compose();
        View bar = tabs.getWindow().getDecorView();
        TextView item = findText(bar, tabs.getString(R.string.new_post));
        // Filled with the label's on-screen x and y.
        int[] at = new int[2];
        item.getLocationOnScreen(at);
        // The label must be visible, end inside the bar and sit on one line.
        assertTrue(item.isShown() && at[0] + item.getWidth() <= bar.getWidth() && item.getLineCount() == 1);
        // Its laid-out text must be no wider than the room between the paddings, so the label is
        // not cut off.
        assertTrue(item.getLayout().getLineWidth(0) <= item.getWidth() - item.getTotalPaddingLeft() - item.getTotalPaddingRight());
        item.performClick();
        started(tabs, NewPostActivity.class);
        // Climbs three levels from the label to the view holding all the tabs; this depends on how
        // the tab bar's layout is nested.
        View withTabs = (View) item.getParent().getParent().getParent();
        ((View) findText(withTabs, tabs.getString(R.string.tabbar_notifications)).getParent()).performClick();
        // Tapping the notifications tab must move the pager to that page.
        assertEquals(TabBarActivity.NOTIFICATIONS, ((ViewPager) tabs.findViewById(R.id.tabbar_pager)).getCurrentItem());
    }

    @Test
    public void pickedMentionBecomesNickLinkAndNotifiesTheUser() throws Exception {
        NewPostActivity post = compose();
        field(post).setText("Lunch with ");
        // 11 is the length of "Lunch with ", which puts the cursor at the end, where the picked
        // mention is inserted.
        field(post).setSelection(11);
        Intent pick = started(click(post, R.id.newpostmention_button), AutocompleteActivity.class);
        assertEquals(AutocompleteActivity.USERS, pick.getIntExtra("state", 0));
        // Searches for "adm" before tapping the "@admin" row.
        pick(post, pick, "adm", "@admin");
        // "#fruit" is typed rather than picked, so it is not one of the links checked below.
        field(post).append("at the #fruit stand");
        assertEquals("Lunch with @admin at the #fruit stand", send(post));
        // The first link in the card must be the mention, pointing at admin's id.
        assertEquals("bty://useractivity?name=admin&id=" + server.userId("admin"), link(0));
        assertEquals(List.of(server.userId("admin")), List.copyOf(((Map<?, ?>) stored(0).get("mentions_full")).keySet()));
        // Signs in as admin and reads the first entry of the first notifications page, which must
        // come from ana's post.
        Map<?, ?> note = (Map<?, ?>) ((List<?>) server.call(token("admin"), "GET notifications", "page", "0")).get(0);
        assertEquals("ana", note.get("usr_nick"));
        assertEquals("Lunch with @admin at the #fruit stand", note.get("text"));
    }

    @Test
    public void galleryPictureShownThenDeletedOrPostedWithTheCard() throws Exception {
        NewPostActivity post = compose();
        // The picked picture is copied to this file, so its presence shows that the copy was made.
        File saved = new File(Environment.getExternalStorageDirectory(), "ImageToSend.jpg");
        ImageAddedActivity shown = galleryPicture(post);
        assertNotNull(((ImageView) shown.findViewById(R.id.imageadded_image)).getDrawable());
        assertTrue(saved.exists());
        RoboMenu menu = new RoboMenu(shown);
        // The preview's options menu is built by hand; its first item is used to delete the
        // picture.
        shown.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        ((RoboMenuItem) menu.getItem(0)).click();
        // Confirms the delete dialog.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown.isFinishing());
        // Hands the preview's result back to the composer using the intent that opened the
        // preview.
        shadowOf(post).receiveResult(opened, shadowOf(shown).getResultCode(), null);
        assertEquals(View.GONE, post.findViewById(R.id.newpost_image).getVisibility());
        // Deleting must also remove the saved copy.
        assertFalse(saved.exists());
        field(post).setText("No picture after all #bananas");
        send(post);
        // A post sent with no picture stores no text_media.
        assertNull(stored(0).get("text_media"));

        // A second composer is opened from the same signed-in tab bar.
        post = compose();
        galleryPicture(post);
        // Backing out of the preview with RESULT_CANCELED keeps the picture attached.
        shadowOf(post).receiveResult(opened, Activity.RESULT_CANCELED, null);
        field(post).setText("Look at this one #bananas");
        send(post);
        // main_media names the entry of text_media that holds the picture.
        Map<?, ?> media = (Map<?, ?>) ((Map<?, ?>) stored(0).get("text_media")).get(stored(0).get("main_media"));
        assertEquals("1301", media.get("type"));
        WallAdapter.ViewHolderItem card = (WallAdapter.ViewHolderItem) wallList().getChildAt(0).getTag();
        assertEquals(View.VISIBLE, card.postMedia.getVisibility());
        // Polls until the card's media view has switched to CENTER_CROP.
        waitFor("the picture on the card", () -> card.postMedia.getScaleType() == ImageView.ScaleType.CENTER_CROP);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void attachedPictureOpensShowingTheSavedPicture() throws Exception {
        NewPostActivity post = compose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 30 PNG is served for the same content URI that galleryPicture hands back.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(post.getContentResolver()).registerInputStreamSupplier(Uri.parse("content://media/external/images/media/7"),
                () -> new ByteArrayInputStream(png.toByteArray()));
        Bitmap shown = ((BitmapDrawable) ((ImageView) galleryPicture(post).findViewById(R.id.imageadded_image)).getDrawable()).getBitmap();
        BitmapFactory.Options saved = new BitmapFactory.Options();
        // Reads only the saved file's size, without decoding its pixels.
        saved.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "ImageToSend.jpg").getPath(), saved);
        assertTrue(saved.outWidth > 0);
        // Whatever the saved size is, the preview must show a bitmap of exactly that size.
        assertEquals(saved.outWidth + "x" + saved.outHeight, shown.getWidth() + "x" + shown.getHeight());
    }

    @Test
    public void signInSetsLimitsAndPostsBreakingThemAreNotSent() throws Exception {
        ConstantValues limits = ConstantValues.getInstance();
        // Set to -1 first, so the values checked after sign-in must have been written by the
        // sign-in itself.
        limits.POST_MIN_LENGTH = limits.POST_MAX_LENGTH = limits.POST_MIN_HASHTAGS = limits.REPLY_MIN_LENGTH = limits.REPLY_MAX_LENGTH = -1;
        NewPostActivity post = compose();
        assertArrayEquals(new int[] {10, 3000, 1, 6, 400}, new int[] {limits.POST_MIN_LENGTH, limits.POST_MAX_LENGTH,
                limits.POST_MIN_HASHTAGS, limits.REPLY_MIN_LENGTH, limits.REPLY_MAX_LENGTH});
        // "#bananas!" has 9 characters, under the minimum of 10; "#bananas " plus 2992 letters is
        // 3001, over 3000; the last text has no topic, under the minimum of one.
        String[][] cases = {{"#bananas!", post.getString(R.string.error_post_too_short, 10)},
                {"#bananas " + "a".repeat(2992), post.getString(R.string.error_post_too_long, 3000)},
                {"No topic in this text at all", post.getString(R.string.error_post_no_topic, 1)}};
        for (String[] c : cases) {
            field(post).setText(c[0]);
            click(post, R.id.newpostsend_button);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            // A refused post leaves the send button usable for another try.
            assertTrue(post.findViewById(R.id.newpostsend_button).isEnabled());
        }
        // Only ana's two seed posts.
        assertEquals(2, ((List<?>) server.call(token("ana"), "GET user/wall", "id", server.userId("ana"), "page", "0")).size());
    }

    @Test
    public void sharedTextAndImageOpenTheNewPostFilledWithThem() throws Exception {
        RepliesTest.signIn(server, "ana@example.com", "secret1");
        // Marks the app as signed in before MainActivity starts with the share intent.
        prefs().edit().putBoolean("logged", true).commit();
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Found this #bananas")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/5"));
        // The share intent goes to MainActivity, which has to start the tab bar, which in turn
        // opens the composer.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        TabBarActivity home = Robolectric.buildActivity(TabBarActivity.class, started(main, TabBarActivity.class)).setup().get();
        Intent open = started(home, NewPostActivity.class);
        // The shared picture's URI reaches the composer as a string extra named "Uri".
        assertEquals("content://media/external/images/media/5", open.getStringExtra("Uri"));
        NewPostActivity post = Robolectric.buildActivity(NewPostActivity.class, open).setup().get();
        assertEquals("Found this #bananas", field(post).getText().toString());
        assertEquals(View.VISIBLE, post.findViewById(R.id.newpost_image).getVisibility());
        // The shared picture is saved to the same file as one picked from the gallery.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "ImageToSend.jpg").exists());
    }

    @Test
    public void replyWithinLimitsShowsUnderThePostAndShortOneIsRefused() throws Exception {
        compose();
        ListView wall = wallList();
        // Tapping a seed post's text opens its replies screen from the tab bar.
        findText(wall, "Banana bread tonight #cooking #bananas").performClick();
        RepliesActivity replies = Robolectric.buildActivity(RepliesActivity.class, started(tabs, RepliesActivity.class)).setup().get();
        ListView list = (ListView) replies.findViewById(R.id.replies_list);
        EditText field = (EditText) replies.findViewById(R.id.reply_edittext);
        // "Yum!" has 4 characters, under the reply minimum of 6.
        field.setText("Yum!");
        click(replies, R.id.replysend_button);
        assertEquals(replies.getString(R.string.error_reply_too_short, 6), ShadowToast.getTextOfLatestToast());
        field.setText("Save me a slice");
        click(replies, R.id.replysend_button);
        // Two rows means the post's own row plus the new reply.
        waitFor("the reply", () -> list.getChildCount() == 2);
        assertEquals("Save me a slice", ((TextView) list.getChildAt(1).findViewById(R.id.reply_text)).getText().toString());
        // The post's row, first in the list, now counts one reply.
        assertEquals("1 " + replies.getString(R.string.replies), ((TextView) list.getChildAt(0).findViewById(R.id.replies_text)).getText().toString());
        assertEquals(1, replies.post.numberOfReplies);
        // A sent reply clears the field.
        assertEquals("", field.getText().toString());
        List<?> stored = (List<?>) ((Map<?, ?>) server.call(token("ana"), "GET post/replies", "id", replies.post.postId)).get("data");
        assertEquals(1, stored.size());
    }

    // ------------------------------------------------------------------ helpers

    /** Signs ana in from the login page, opens the tab bar and its new-post screen from the action bar. */
    private NewPostActivity compose() throws Exception {
        // Signing in happens only on the first call of a test; later calls reuse tabs.
        if (tabs == null) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Idling the main looper runs the pending fragment work, so the pages below have
            // views.
            shadowOf(Looper.getMainLooper()).idle();
            main.main.getView().findViewById(R.id.login_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View page = main.login.getView();
            ((EditText) page.findViewById(R.id.email_edittext)).setText("ana@example.com");
            ((EditText) page.findViewById(R.id.password_edittext)).setText("secret1");
            page.findViewById(R.id.login_button).performClick();
            Intent[] home = new Intent[1];
            // The lambda cannot assign a local variable, so the started intent is kept in a
            // one-element array.
            waitFor("the tab bar", () -> (home[0] = shadowOf(main).getNextStartedActivity()) != null);
            tabs = Robolectric.buildActivity(TabBarActivity.class, home[0]).setup().get();
            // The wall is ready once its adapter holds three posts.
            waitFor("the wall", () -> wall() != null && wall().data.size() == 3);
        }
        RoboMenu menu = new RoboMenu(tabs);
        tabs.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Clears earlier log entries, so the wait below only matches the request made by this
        // composer.
        ShadowLog.clear();
        // Selects the new-post item by its title, as a tap in the action bar would.
        tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findMenuItem(tabs.getString(R.string.new_post)));
        // Kept so send() can hand the composer's result back to the tab bar.
        composing = started(tabs, NewPostActivity.class);
        NewPostActivity post = Robolectric.buildActivity(NewPostActivity.class, composing).setup().get();
        // The composer is ready once the API log reports that the followed-topics request
        // succeeded.
        waitFor("the followed topics", () -> ShadowLog.getLogsForTag("API").stream()
                .anyMatch(l -> l.msg.equals("Request kBTYFollowedBananities succeeded!")));
        return post;
    }

    /** AutocompleteActivity as opened by pick: searches (when query is given) and taps the row showing title. */
    private static void pick(NewPostActivity post, Intent pick, String query, String title) throws Exception {
        AutocompleteActivity autocomplete = Robolectric.buildActivity(AutocompleteActivity.class, pick).setup().get();
        ListView rows = (ListView) autocomplete.findViewById(R.id.searchresults_list);
        if (query != null) {
            autocomplete.search(query);
        }
        // Search results arrive asynchronously, so the helper polls until a row shows the title.
        waitFor(title, () -> findText(rows, title) != null);
        View row = findText(rows, title);
        // Climbs from the matching text view up to the row that is a direct child of the list,
        // then clicks that row.
        while (row.getParent() != rows) {
            row = (View) row.getParent();
        }
        row.performClick();
        assertTrue(autocomplete.isFinishing());
        // Passes the picker's result and data back to the composer, as the system would.
        shadowOf(post).receiveResult(pick, shadowOf(autocomplete).getResultCode(), shadowOf(autocomplete).getResultIntent());
    }

    /** Picks a gallery picture through the picture dialog; gives the ImageAddedActivity that shows it. */
    private ImageAddedActivity galleryPicture(NewPostActivity post) {
        click(post, R.id.newpostpicture_button);
        // The picture dialog is looked up by the tag it was shown with.
        DialogFragment dialog = (DialogFragment) post.getSupportFragmentManager().findFragmentByTag("choosePictureDialog");
        dialog.getView().findViewById(R.id.gallery_button).performClick();
        // Answers the gallery request with a picture URI, as if one had been chosen.
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // Kept so a test can hand the preview's result back to the composer.
        opened = started(post, ImageAddedActivity.class);
        assertNotNull(opened.getParcelableExtra("image"));
        return Robolectric.buildActivity(ImageAddedActivity.class, opened).setup().get();
    }

    /** Sends the post, hands its answer to the tab bar, and gives the text of the wall's first card. */
    private String send(NewPostActivity post) throws Exception {
        click(post, R.id.newpostsend_button);
        // The composer finishes only after the send has been answered.
        waitFor("the post to be sent", post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        // The first post before sending, so a change can be seen.
        String before = wall().data.get(0).postId;
        // The tab bar gets the composer's OK result, as if the composer had returned to it.
        shadowOf(tabs).receiveResult(composing, Activity.RESULT_OK, null);
        waitFor("the new post on the wall", () -> !wall().data.get(0).postId.equals(before));
        return text(0).toString();
    }

    private static SherlockFragmentActivity click(SherlockFragmentActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles the main looper so work posted by the click runs before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static EditText field(NewPostActivity post) {
        return (EditText) post.findViewById(R.id.newpost_edittext);
    }

    private ListView wallList() {
        // The pull-to-refresh fragment wraps the ListView; lv is the list itself.
        return ((PullToRefreshListFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.wallpulltorefresh_fragment))
                .getPullToRefreshListView().lv;
    }

    private WallAdapter wall() {
        Object adapter = wallList().getAdapter();
        // Null until the list's adapter is wrapped for headers, which lets waitFor poll on it
        // before the wall has loaded.
        return adapter instanceof HeaderViewListAdapter ? (WallAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter() : null;
    }

    private CharSequence text(int row) {
        // Scrolls to the row and lets the list lay it out before its view is read.
        wallList().setSelection(row);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) wallList().getChildAt(row).findViewById(R.id.comment_text)).getText();
    }

    private String link(int row) {
        Spanned text = (Spanned) text(row);
        // The URL of the first link span in the row's text.
        return text.getSpans(0, text.length(), URLSpan.class)[0].getURL();
    }

    /** The server's post shown in this row of the wall. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> stored(int row) {
        // GET post/replies answers with the post under "post", as the server stored it.
        return (Map<String, Object>) ((Map<String, Object>) server.call(token("ana"), "GET post/replies", "id",
                wall().data.get(row).postId)).get("post");
    }

    private String token(String nick) {
        // Every user other than ana is signed in with the password "admin123".
        return (String) login(server, nick + "@example.com", nick.equals("ana") ? "secret1" : "admin123").get("oauth_token");
    }
}
