package com.evtenor.telvetec;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telvetec.api.Api;
import com.telvetec.api.ApiResponseParser;
import com.telvetec.dialogs.PictureSelectionDialog;
import com.telvetec.model.ConstantValues;
import com.telvetec.model.SocialSettings;
import com.telvetec.model.Topic;
import com.telvetec.model.User;
import com.telvetec.utils.CameraUtils;

import io.segment.android.Analytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a post: its text, with topics and users picked in AutocompleteActivity and written in
 * the form ApiResponseParser reads back ("#[id;title];" and "@id;"), a picture (saved as
 * ImageToSend.jpg on external storage, shown by ImageAddedActivity) and the networks it is shared
 * to (PostSocialShareActivity). The text is checked against ConstantValues before it is sent.
 * Opened by TabBarActivity, with the "Text" and "Uri" shared from another app when there are any;
 * answers RESULT_OK once the post is stored.
 */
public class NewPostActivity extends SherlockFragmentActivity implements Api.ApiDelegate, PictureSelectionDialog.PictureSelectionDelegate {

    /** Request codes; the picture comes back under PictureSelectionDialog's codes. */
    public static final int TOPIC = 1, USER = 2, IMAGE_ADDED = 3;

    /** A topic key as written here, or a plain "#name" typed by the user. */
    private static final Pattern TOPIC_KEY = Pattern.compile("#\\[[^;\\]]+;[^\\]]*\\];|#[\\p{L}\\p{N}_]+");

    private Api api;
    private ApiResponseParser parser;
    private EditText postEdit;
    private ImageView pictureImage;
    private View sendButton;
    private PictureSelectionDialog choosePictureDialog;

    /** The user's followed topics, offered as suggestions when a topic is picked. */
    private ArrayList<Topic> followedBananities = new ArrayList<Topic>();

    /** ImageToSend.jpg while a picture is attached, else null. */
    private File pictureFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.onCreate(this);
        setContentView(R.layout.p_new_post);
        setTitle(getString(R.string.new_post));

        api = new Api(this, this);
        parser = new ApiResponseParser();
        choosePictureDialog = PictureSelectionDialog.newInstance(this);

        postEdit = (EditText) findViewById(R.id.newpost_edittext);
        pictureImage = (ImageView) findViewById(R.id.newpost_image);
        sendButton = findViewById(R.id.newpostsend_button);

        findViewById(R.id.newposttopic_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewPostActivity.this, AutocompleteActivity.class);
                intent.putExtra("state", AutocompleteActivity.BANANITIES);
                intent.putParcelableArrayListExtra("suggested", followedBananities);
                startActivityForResult(intent, TOPIC);
            }
        });
        findViewById(R.id.newpostmention_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewPostActivity.this, AutocompleteActivity.class);
                intent.putExtra("state", AutocompleteActivity.USERS);
                startActivityForResult(intent, USER);
            }
        });
        findViewById(R.id.newpostpicture_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePictureDialog.show(getSupportFragmentManager(), "choosePictureDialog");
            }
        });
        pictureImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicture();
            }
        });
        findViewById(R.id.newpostshare_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NewPostActivity.this, PostSocialShareActivity.class));
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        // Text and a picture shared from another app.
        CharSequence sharedText = getIntent().getCharSequenceExtra("Text");
        if (sharedText != null) {
            postEdit.setText(sharedText);
        }
        String sharedImageUri = getIntent().getStringExtra("Uri");
        if (sharedImageUri != null) {
            attachPicture(readPicture(Uri.parse(sharedImageUri)));
        }

        String userId = getSharedPreferences((String) null, MODE_PRIVATE).getString("id", null);
        if (userId != null) {
            api.getFollowedBananities(userId, 0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.activityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.screen("New Post");
    }

    /**
     * Sends the text when it keeps the post limits: its length, and its topics (picked ones and
     * typed "#name"s). Otherwise the broken rule is shown and nothing is sent.
     */
    private void send() {
        String text = postEdit.getText().toString().trim();
        ConstantValues limits = ConstantValues.getInstance();
        int topics = 0;
        Matcher matcher = TOPIC_KEY.matcher(text);
        while (matcher.find()) {
            topics++;
        }
        String rule = null;
        if (text.length() < limits.POST_MIN_LENGTH) {
            rule = getString(R.string.error_post_too_short, limits.POST_MIN_LENGTH);
        } else if (text.length() > limits.POST_MAX_LENGTH) {
            rule = getString(R.string.error_post_too_long, limits.POST_MAX_LENGTH);
        } else if (topics < limits.POST_MIN_HASHTAGS) {
            rule = getString(R.string.error_post_no_topic, limits.POST_MIN_HASHTAGS);
        }
        if (rule != null) {
            Toast.makeText(this, rule, Toast.LENGTH_LONG).show();
            return;
        }
        // Enabled again only when the post is not stored.
        sendButton.setEnabled(false);
        api.newPost(text, pictureFile, SocialSettings.getInstance().isFacebookPost(),
                SocialSettings.getInstance().isTwitterPost());
    }

    /** Puts a picked topic or user key where the cursor is. */
    private void insertKey(String key) {
        int at = Math.max(postEdit.getSelectionStart(), 0);
        postEdit.getText().insert(at, key + " ");
    }

    private Bitmap readPicture(Uri uri) {
        try {
            return MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        } catch (IOException e) {
            Log.e("TELVETEC", "Picture not read: " + uri, e);
        } catch (RuntimeException e) {
            Log.e("TELVETEC", "Picture not read: " + uri, e);
        }
        return null;
    }

    /** Saves the picture as ImageToSend.jpg and shows it small under the text. */
    private boolean attachPicture(Bitmap picture) {
        if (picture == null) {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            return false;
        }
        picture = CameraUtils.reduceShorterSideOfImage(picture, 1024);
        File file = new File(Environment.getExternalStorageDirectory(), "ImageToSend.jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            Log.e("TELVETEC", "Picture not saved: " + file, e);
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            return false;
        }
        pictureFile = file;
        pictureImage.setImageBitmap(picture);
        pictureImage.setVisibility(View.VISIBLE);
        return true;
    }

    /** ImageAddedActivity shows the saved picture (its "image" extra only says there is one). */
    private void showPicture() {
        Intent intent = new Intent(this, ImageAddedActivity.class);
        intent.putExtra("image", CameraUtils.reduceShorterSideOfImage(
                ((BitmapDrawable) pictureImage.getDrawable()).getBitmap(), 96));
        startActivityForResult(intent, IMAGE_ADDED);
    }

    private void dropPicture() {
        if (pictureFile != null) {
            pictureFile.delete();
        }
        pictureFile = null;
        pictureImage.setImageDrawable(null);
        pictureImage.setVisibility(View.GONE);
    }

    @Override
    public void launchGallery() {
        CameraUtils.launchGallery(this);
        choosePictureDialog.dismiss();
    }

    @Override
    public void launchCamera() {
        CameraUtils.launchCamera(this);
        choosePictureDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("TELVETEC", "onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case TOPIC:
                Topic topic = data.getParcelableExtra("telvetec");
                // Search results carry the server's <em> highlight marks in their names.
                insertKey("#[" + topic.topicId + ";" + Html.fromHtml(topic.title).toString() + "];");
                break;
            case USER:
                User user = data.getParcelableExtra("user");
                insertKey("@" + user.userId + ";");
                break;
            case PictureSelectionDialog.GALLERY_REQUEST:
                if (attachPicture(readPicture(data.getData()))) {
                    showPicture();
                }
                break;
            case PictureSelectionDialog.CAMERA_REQUEST:
                if (attachPicture(CameraUtils.readBitmap())) {
                    showPicture();
                }
                break;
            case IMAGE_ADDED:
                // ImageAddedActivity answers OK when the user deletes the picture.
                dropPicture();
                break;
        }
    }

    @Override
    public void requestSucceded(JSONObject json, Api.ApiReturnType type) {
        Log.d("API", "Request " + type + " succeeded!");
        // A missing or unreadable "status" leaves 0, so the response is handled as a success.
        int status = 0;
        try {
            status = json.getInt("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (type == Api.ApiReturnType.kBTYFollowedBananities && status == 0) {
            JSONArray bananities = new JSONArray();
            try {
                bananities = json.getJSONArray("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            for (int i = 0; i < bananities.length(); i++) {
                try {
                    followedBananities.add(parser.parseTelvetec(bananities.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (type == Api.ApiReturnType.kBTYNewPost) {
            if (status == 0) {
                if (pictureFile != null) {
                    pictureFile.delete();
                }
                setResult(RESULT_OK);
                finish();
            } else {
                requestFailed(status, type);
            }
        }
    }

    @Override
    public void requestFailed(int code, Api.ApiReturnType type) {
        Log.d("API", "Request " + type + " failed: " + code);
        // Without its suggestions the topic picker still searches.
        if (type == Api.ApiReturnType.kBTYNewPost) {
            sendButton.setEnabled(true);
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
        }
    }
}
