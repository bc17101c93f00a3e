package com.evtenor.telvetec;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telvetec.model.Topic;

import io.segment.android.Analytics;

/**
 * Shows one topic in two pages: its info (TelvetecInfoFragment) and its wall
 * (TelvetecWallFragment). The topic comes from the "telvetec" extra, or from a
 * bty://bananityactivity?name=...&id=... link in a post's text.
 */
public class TopicActivity extends SherlockFragmentActivity {

    /**
     * Page indices. They must match the addFragment order in onCreate. The info page's button
     * calls changeToPage(1), which shows the wall.
     */
    public static final int INFO = 0, WALL = 1;

    // Intent request codes
    public static final int REPLIES = 3;

    private ViewPager topicViewPager;
    private MainActivity.MainPageAdapter topicPageAdapter;
    public TelvetecInfoFragment info;
    public TelvetecWallFragment wall;
    public Topic telvetec;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.onCreate(this);
        setContentView(R.layout.activity_topic);

        telvetec = getIntent().getParcelableExtra("telvetec");
        Uri data = getIntent().getData();
        // A link from a post's text carries only the topic's id and name; the fragments load the
        // rest.
        if (data != null) {
            telvetec = new Topic();
            telvetec.topicId = data.getQueryParameter("id");
            telvetec.title = data.getQueryParameter("name");
        }
        if (telvetec == null) {
            Log.d("TELVETEC", "TopicActivity opened without a topic");
            finish();
            return;
        }
        Log.d("TELVETEC", "Topic: " + telvetec.topicId + " #" + telvetec.title);
        // A topic opened from a push notification comes with its id only; TelvetecInfoFragment
        // titles the screen once the profile has loaded.
        if (telvetec.title != null) {
            getSupportActionBar().setTitle("#" + telvetec.title);
        }

        info = new TelvetecInfoFragment();
        info.setArguments(telvetec);
        wall = new TelvetecWallFragment();
        wall.setArguments(telvetec);

        topicViewPager = (ViewPager) findViewById(R.id.topic_pager);
        topicPageAdapter = new MainActivity.MainPageAdapter(getSupportFragmentManager());
        // Insertion order fixes page indices: info is 0, wall is 1.
        topicPageAdapter.addFragment(info);
        topicPageAdapter.addFragment(wall);
        topicViewPager.setAdapter(topicPageAdapter);
    }

    public void changeToPage(int page) {
        Log.d("TELVETEC", "Change to page: " + page);
        topicViewPager.setCurrentItem(page);
    }

    @Override
    public void onBackPressed() {
        // Back from the wall returns to the info page first.
        if (topicViewPager != null && topicViewPager.getCurrentItem() != INFO) {
            changeToPage(INFO);
        } else {
            super.onBackPressed();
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
        Analytics.screen("Telvetec");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REPLIES:
                // A successful REPLIES result carries the "post_id" of a post to remove from the
                // topic's wall.
                if (resultCode == Activity.RESULT_OK && data != null && wall.adapter != null) {
                    wall.adapter.removePostFromWall(data.getStringExtra("post_id"));
                }
                break;
        }
    }
}
