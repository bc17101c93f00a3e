package com.evtenor.telvetec;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telvetec.api.Api;
import com.telvetec.api.ApiResponseParser;
import com.telvetec.model.AppData;
import com.telvetec.model.ConstantValues;
import com.telvetec.model.Post;

import io.segment.android.Analytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a post's card with its replies below (RepliesAdapter), and the post's mentioned topics,
 * mentioned users and links (UsersTopicsLinksFragment). The post comes as a "comment" parcel, or
 * only as a "post_id": then it is taken from AppData, where the walls keep the posts they parse,
 * or fetched from the server (the replies answer carries the post under "post"). When the post is
 * deleted here, RepliesAdapter returns RESULT_OK with its "post_id" and finishes. A reply written
 * in the reply field is checked against ConstantValues, sent, and added under the post.
 */
public class RepliesActivity extends SherlockFragmentActivity implements Api.ApiDelegate {

    private Api api;
    private ApiResponseParser parser;
    private ListView repliesList;
    private ProgressBar loadingPostProgressBar;
    private View mentionsLayout;
    private EditText replyEdit;
    private View replySendButton;
    /** The replies RepliesAdapter shows, so a sent reply can be added to them. */
    private List<Post> replies;
    public RepliesAdapter adapter;
    public Post post;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.onCreate(this);
        setContentView(R.layout.activity_replies);
        setTitle(getString(R.string.replies_title));

        api = new Api(this, this);
        parser = new ApiResponseParser();

        repliesList = (ListView) findViewById(R.id.replies_list);
        loadingPostProgressBar = (ProgressBar) findViewById(R.id.replies_progressbar);
        mentionsLayout = findViewById(R.id.repliesmentions_layout);

        // The adapter adds the replies to this list itself, after setComment.
        replies = new ArrayList<Post>();
        adapter = new RepliesAdapter(this, replies);
        repliesList.setAdapter(adapter);

        replyEdit = (EditText) findViewById(R.id.reply_edittext);
        replySendButton = findViewById(R.id.replysend_button);
        replySendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReply();
            }
        });

        Post comment = getIntent().getParcelableExtra("comment");
        String postId = getIntent().getStringExtra("post_id");
        if (comment != null) {
            postId = comment.postId;
        }
        // The walls' own copy is preferred to the parcel, so a vote made here shows on the wall
        // when it comes back.
        Post cachedPost = null;
        if (postId != null) {
            cachedPost = AppData.getInstance().posts.get(postId);
        }

        if (cachedPost != null) {
            showPost(cachedPost);
        } else if (comment != null) {
            showPost(comment);
        } else if (postId != null) {
            Log.d("TELVETEC", "Post not loaded yet, fetching: " + postId);
            repliesList.setVisibility(View.GONE);
            loadingPostProgressBar.setVisibility(View.VISIBLE);
            // The replies answer carries the post they answer under "post". The adapter asks for
            // the replies again itself once it has the post.
            api.getReplies(postId, 0);
        } else {
            Log.d("TELVETEC", "RepliesActivity opened without a post");
            finish();
        }
    }

    /**
     * Puts the post at the top of the list, asks for its replies, and lists its topics, users
     * and links when it has any.
     */
    private void showPost(Post post) {
        this.post = post;
        repliesList.setVisibility(View.VISIBLE);
        loadingPostProgressBar.setVisibility(View.GONE);

        adapter.setComment(post);
        adapter.notifyDataSetChanged();

        int numberOfMentions = 0;
        if (post.mentionedBananities != null) {
            numberOfMentions += post.mentionedBananities.length;
        }
        if (post.mentionedUsers != null) {
            numberOfMentions += post.mentionedUsers.length;
        }
        if (post.mediaArray != null) {
            numberOfMentions += post.mediaArray.length;
        }
        // The mentions area takes a third of the screen, so it is shown only when there is
        // something to list.
        if (numberOfMentions > 0) {
            mentionsLayout.setVisibility(View.VISIBLE);
            UsersTopicsLinksFragment usersTopicsLinks = new UsersTopicsLinksFragment()
                    .setParameters(post.mentionedUsers, post.mentionedBananities, post.mediaArray);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.repliesmentions_layout, usersTopicsLinks)
                    .commitAllowingStateLoss();
        }
    }

    /** Sends the reply when its length keeps the reply limits; otherwise shows the broken rule. */
    private void sendReply() {
        String text = replyEdit.getText().toString().trim();
        ConstantValues limits = ConstantValues.getInstance();
        String rule = null;
        if (text.length() < limits.REPLY_MIN_LENGTH) {
            rule = getString(R.string.error_reply_too_short, limits.REPLY_MIN_LENGTH);
        } else if (text.length() > limits.REPLY_MAX_LENGTH) {
            rule = getString(R.string.error_reply_too_long, limits.REPLY_MAX_LENGTH);
        }
        if (rule != null) {
            Toast.makeText(this, rule, Toast.LENGTH_LONG).show();
            return;
        }
        // Without its post (still loading) there is nothing to reply to yet.
        if (post == null) {
            return;
        }
        replySendButton.setEnabled(false);
        api.replyPost(post.postId, text);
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
        Analytics.screen("Replies");
    }

    @Override
    public void requestSucceded(JSONObject json, Api.ApiReturnType type) {
        Log.d("API", "Request " + type + " succeeded!");
        if (type == Api.ApiReturnType.kBTYReplies) {
            // A missing or unreadable "status" leaves 0, so the response is handled as a success.
            int status = 0;
            try {
                status = json.getInt("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Post fetchedPost = null;
            if (status == 0) {
                try {
                    fetchedPost = parser.parsePost(json.getJSONObject("post"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (fetchedPost != null) {
                // Kept like the posts the walls parse.
                AppData.getInstance().posts.put(fetchedPost.postId, fetchedPost);
                showPost(fetchedPost);
            } else {
                requestFailed(status, type);
            }
        } else if (type == Api.ApiReturnType.kBTYNewReply) {
            int status = 0;
            try {
                status = json.getInt("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Post reply = null;
            if (status == 0) {
                try {
                    reply = parser.parsePost(json.getJSONObject("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (reply != null) {
                // When the post is the walls' own copy (AppData), they show the new count too.
                replies.add(reply);
                post.numberOfReplies++;
                adapter.notifyDataSetChanged();
                replyEdit.setText("");
                replySendButton.setEnabled(true);
            } else {
                requestFailed(status, type);
            }
        }
    }

    @Override
    public void requestFailed(int code, Api.ApiReturnType type) {
        Log.d("API", "Request " + type + " failed: " + code);
        // Without its post this screen has nothing to show.
        if (type == Api.ApiReturnType.kBTYReplies) {
            Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            finish();
        } else if (type == Api.ApiReturnType.kBTYNewReply) {
            // The reply stays in the field to be sent again.
            replySendButton.setEnabled(true);
            Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
        }
    }
}
