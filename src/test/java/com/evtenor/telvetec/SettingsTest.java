/*
 * Exercises the settings screen and the editors it opens against the local test server, with the
 * user signed in before each test. open builds SettingsActivity and waits for its scroll view to
 * appear, which marks the end of loading. start clicks a row and builds the activity that row
 * asked for, and finish taps an editor's action-bar button and forwards its result back into
 * settings by hand, as Robolectric does not. Server-side effects are checked by direct Api calls
 * through SearchTest.call, such as logins, settings and profiles, and by downloading the served
 * picture.
 */
package com.evtenor.telvetec;

import static com.evtenor.telvetec.SearchTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telvetec.api.Api;
import com.telvetec.model.SocialSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** SettingsActivity and the screens it opens, against the replacement server. */
public class SettingsTest extends ServerTestCase {
    /**
     * The eight notification toggles for mail and mobile; assertToggles expects each one checked
     * unless it is passed as off.
     */
    private static final int[] TOGGLES = {R.id.favoritemail_toggle, R.id.mentionmail_toggle, R.id.lovemail_toggle,
            R.id.mastermail_toggle, R.id.favoritemobile_toggle, R.id.mentionmobile_toggle, R.id.lovemobile_toggle,
            R.id.mastermobile_toggle};

    @Before
    public void signInAna() throws Exception {
        SearchTest.signIn("ana@example.com", "secret1");
    }

    @Test
    public void openShowsServerValuesAndConnectedNetworks() throws Exception {
        // Facebook is connected through the API first, so its icon shows as connected while
        // Twitter's stays off.
        call(api -> api.connectWithFacebook("fb-100", "fb-token", true));
        SettingsActivity settings = open(null);
        assertEquals("Banana grower.", text(settings, R.id.currentdescription_text));
        assertEquals("ana@example.com", text(settings, R.id.currentemail_text));
        assertToggles(settings);
        // icon compares the resource id the drawable was created from, not the image itself.
        assertEquals(R.drawable.s_facebook, icon(settings, R.id.facebook_image));
        assertEquals(R.drawable.s_twitter_off, icon(settings, R.id.twitter_image));
    }

    @Test
    public void toggleClickSavesAllFlags() throws Exception {
        SettingsActivity settings = open(null);
        settings.findViewById(R.id.mentionmail_toggle).performClick();
        settings.findViewById(R.id.mastermobile_toggle).performClick();
        // Reopening reads from the server, so the two clicked toggles must now show unchecked and
        // the other six checked, proving each click was saved.
        assertToggles(open(null), R.id.mentionmail_toggle, R.id.mastermobile_toggle);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureFromGalleryAndCameraIsShownUploadedAndServed() throws Exception {
        SettingsActivity settings = open(null);
        ImageView image = (ImageView) settings.findViewById(R.id.profilepicture_image);
        // The current picture loads asynchronously; the scale type becoming CENTER_CROP is taken
        // as the sign it has been set.
        waitFor("current picture", () -> image.getScaleType() == ImageView.ScaleType.CENTER_CROP);

        // pick asserts 1000 and 1001 as the request codes for the gallery and camera pickers.
        Intent gallery = pick(settings, R.id.gallery_button, 1000);
        shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        // Robolectric's MediaStore.Images.Media.getBitmap answers with a stand-in bitmap of its own.
        Bitmap chosen = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The copy the server serves must have the same size as the bitmap shown.
        assertServedPicture(chosen.getWidth(), chosen.getHeight());

        // The camera permission is granted before the camera button is tapped.
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent camera = pick(settings, R.id.camera_button, 1001);
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // A 2048 × 1536 JPEG is registered as what the capture wrote to the Uri passed in the
        // camera intent's EXTRA_OUTPUT.
        Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        shadowOf(settings.getContentResolver()).registerInputStreamSupplier(
                camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), () -> new ByteArrayInputStream(photo.toByteArray()));
        shadowOf(settings).receiveResult(camera, Activity.RESULT_OK, null);
        // The screen shows the photo at its full width.
        assertEquals(2048, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The served copy is 1024 high with the width scaled by the same ratio: 1024 / 1536 = 2/3,
        // and 2048 × 2/3 = 1365.3, cut to 1365.
        assertServedPicture(1365, 1024);
    }

    @Test
    public void descriptionDoneSavesCancelAndBackChangeNothing() throws Exception {
        SettingsActivity settings = open(null);
        // start checks that the row launched ChangeDescriptionActivity and builds it from that
        // intent, so it opens with the current text.
        ChangeDescriptionActivity editor = start(settings, R.id.changedescription_layout, ChangeDescriptionActivity.class);
        EditText field = (EditText) editor.findViewById(R.id.description_edittext);
        assertEquals("Banana grower.", field.getText().toString());
        field.setText("Ripe ones only.");
        // Done ends the editor with a result; once finish forwards it, settings show the new text.
        finish(settings, editor, R.id.actionbar_done);
        assertEquals("Ripe ones only.", text(settings, R.id.currentdescription_text));

        editor = start(settings, R.id.changedescription_layout, ChangeDescriptionActivity.class);
        ((EditText) editor.findViewById(R.id.description_edittext)).setText("Something else");
        editor.onBackPressed();
        // Back alone leaves the editor open; only Cancel closes it here.
        assertFalse(editor.isFinishing());
        finish(settings, editor, R.id.actionbar_cancel);
        assertEquals("Ripe ones only.", text(settings, R.id.currentdescription_text));
        // The server still holds the text saved by Done, so Cancel sent nothing.
        assertEquals("Ripe ones only.", call(Api::getSettings).getJSONObject("data").getString("about_me"));
    }

    @Test
    public void passwordChangeNeedsCurrentAndMatchingNewPasswords() throws Exception {
        SettingsActivity settings = open(null);
        ChangePasswordActivity editor = start(settings, R.id.changepassword_layout, ChangePasswordActivity.class);
        // Done sits in the action bar's custom view, not in the activity's layout.
        View done = editor.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done);
        ((EditText) editor.findViewById(R.id.newpassword_edittext)).setText("bananas9");
        EditText repeat = (EditText) editor.findViewById(R.id.repeatpassword_edittext);
        repeat.setText("bananas9");
        done.performClick();
        // Without the current password, Done shows no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());

        ((EditText) editor.findViewById(R.id.currentpassword_edittext)).setText("secret1");
        repeat.setText("bananas8");
        done.performClick();
        // Mismatched new passwords raise the different-passwords toast and keep the editor open.
        assertEquals(editor.getString(R.string.error_different_passwords), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        repeat.setText("bananas9");
        finish(settings, editor, R.id.actionbar_done);
        // A failed login answer carries "einfo": the new password logs in and the old one no
        // longer does.
        assertFalse(call(api -> api.login("ana@example.com", "bananas9", "")).has("einfo"));
        assertTrue(call(api -> api.login("ana@example.com", "secret1", "")).has("einfo"));
    }

    @Test
    public void logoutEndsSessionAndNextStartStaysOnLandingPage() throws Exception {
        TabBarActivity tabBar = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        // The "logged" pref set by the tab bar marks the session that logout must clear.
        waitFor("the wall to log in", () -> prefs().getBoolean("logged", false));
        // Started for result with WallAdapter.SETTINGS, so the logout result can be routed back to
        // the tab bar later.
        tabBar.startActivityForResult(new Intent(tabBar, SettingsActivity.class), WallAdapter.SETTINGS);
        Intent opened = shadowOf(tabBar).getNextStartedActivity();
        SettingsActivity settings = open(opened);
        // The token pair is kept to check, after logout, that the server rejects it.
        String token = prefs().getString("oauth_token", null), secret = prefs().getString("oauth_token_secret", null);

        settings.findViewById(R.id.logout_button).performClick();
        // The logout button asks for confirmation, and its positive button performs the logout.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("logout", settings::isFinishing);
        assertNull(prefs().getString("oauth_token", null));
        assertFalse(prefs().getBoolean("logged", false));
        // Restoring the old tokens shows the server ended the session: getSettings now answers
        // with "einfo".
        prefs().edit().putString("oauth_token", token).putString("oauth_token_secret", secret).commit();
        assertTrue(call(Api::getSettings).has("einfo"));
        // Settings opened with the ended session show the error and leave the spinner.
        assertEquals(View.GONE, open(opened).findViewById(R.id.settings_progressbar).getVisibility());
        // The tokens are removed again, so MainActivity starts signed out.
        prefs().edit().remove("oauth_token").remove("oauth_token_secret").commit();

        // The logout result goes back to the tab bar, which is expected to start MainActivity with
        // it.
        shadowOf(tabBar).receiveResult(opened, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(tabBar).getNextStartedActivity())
                .setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(main.MAIN, main.mainViewPager.getCurrentItem());
        // MainActivity stays on its MAIN page and starts no other activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void socialSettingsTogglesChangeSharedFlags() throws Exception {
        // Twitter is connected first, so the social screen has an account to configure.
        call(api -> api.connectWithTwitter("tw-200", "tw-token", "tw-secret"));
        SocialSettingsActivity social = start(open(null), R.id.twitter_layout, SocialSettingsActivity.class);
        // The Twitter row opens SocialSettingsActivity with type TWITTER.
        assertEquals(SocialSettingsActivity.TWITTER, social.getIntent().getIntExtra("type", -1));
        CheckBox vote = (CheckBox) social.findViewById(R.id.socialvote_checkbox);
        assertTrue(vote.isChecked());
        vote.performClick();
        // The click updates the SocialSettings singleton at once.
        assertFalse(SocialSettings.getInstance().isTwitterVote());
        open(null); // reloads SocialSettings from the server
        // After the reload, vote is still off on the server while follow is still on, so only the
        // clicked flag changed.
        assertFalse(SocialSettings.getInstance().isTwitterVote());
        assertTrue(SocialSettings.getInstance().isTwitterFollow());

        // shareBox builds a new PostSocialShareActivity on each call; the second one shows the
        // post flag the first one's click turned off.
        assertTrue(shareBox().isChecked());
        shareBox().performClick();
        assertFalse(SocialSettings.getInstance().isTwitterPost());
        assertFalse(shareBox().isChecked());
    }

    @Test
    public void failedRequestShowsErrorAndCloses() throws Exception {
        prefs().edit().putString("server_url", "http://127.0.0.1:1/").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitFor("error toast", () -> settings.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        // With no server reachable, settings show the error toast and finish instead of staying on
        // the spinner.
        assertTrue(settings.isFinishing());
    }

    /** Opens settings and waits until they have loaded. */
    private static SettingsActivity open(Intent intent) throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The scroll view turns visible only after loading, so callers never read fields too
        // early.
        waitFor("settings", () -> settings.findViewById(R.id.settings_scrollview).getVisibility() == View.VISIBLE);
        return settings;
    }

    /** Taps a row and starts the screen it asks for. */
    private static <T extends Activity> T start(SettingsActivity settings, int row, Class<T> type) {
        settings.findViewById(row).performClick();
        // peek leaves the intent queued, so finish can take it later with getNextStartedActivity
        // to route the result.
        Intent intent = shadowOf(settings).peekNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps Done or Cancel of an editor and hands its result back. */
    private static void finish(SettingsActivity settings, SherlockFragmentActivity editor, int button) {
        editor.getSupportActionBar().getCustomView().findViewById(button).performClick();
        assertTrue(editor.isFinishing());
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
    }

    /** Taps the picture row, then a button of its dialog; returns the picker intent. */
    private static Intent pick(SettingsActivity settings, int button, int requestCode) {
        settings.findViewById(R.id.profilepicturee_layout).performClick();
        // Idling the looper commits the dialog fragment, so it can be found by its tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("choosePictureDialog");
        dialog.getView().findViewById(button).performClick();
        IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // Checks which request code the picker was started with.
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    /** Waits until the picture at the user's profile picture URL has this size. */
    private static void assertServedPicture(int width, int height) throws Exception {
        // Polls because the upload finishes asynchronously; each try reads the profile's current
        // picture name and downloads it from the URL built with 512 as the argument.
        waitFor("a served " + width + " x " + height + " picture", () -> {
            String name = call(api -> api.getUserProfileWithNick("ana")).getJSONObject("data").getString("profile_img");
            try (InputStream in = new URL(Api.getUserPictureURL(name, 512)).openStream()) {
                Bitmap served = BitmapFactory.decodeStream(in);
                return served.getWidth() == width && served.getHeight() == height;
            }
        });
    }

    private static void assertToggles(SettingsActivity settings, int... off) {
        for (int id : TOGGLES) {
            // A toggle is expected checked exactly when its id is not among off.
            assertEquals(Arrays.stream(off).noneMatch(o -> o == id), ((CompoundButton) settings.findViewById(id)).isChecked());
        }
    }

    /** The Twitter box of a newly opened PostSocialShareActivity. */
    private static CheckBox shareBox() {
        // The activity is built anew on each call, so the box reflects SocialSettings as it is at
        // that moment.
        return (CheckBox) Robolectric.buildActivity(PostSocialShareActivity.class).setup().get().findViewById(R.id.twitter_checkbox);
    }

    private static String text(Activity activity, int id) {
        return SearchTest.text(activity.getWindow().getDecorView(), id);
    }

    private static int icon(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
