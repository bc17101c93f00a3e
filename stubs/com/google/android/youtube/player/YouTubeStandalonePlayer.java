// Stand-in for the YouTube Android Player API: builds the intent that asks the YouTube app (the
// host app, absent here) to play a video. No player is bundled.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

public final class YouTubeStandalonePlayer {
    static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    private YouTubeStandalonePlayer() {
    }

    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId,
            int timeMillis, boolean autoplay, boolean lightboxMode) {
        Intent intent = new Intent("com.google.android.youtube.api.StandalonePlayerActivity.START");
        intent.setPackage(YOUTUBE_PACKAGE);
        intent.putExtra("developer_key", developerKey);
        intent.putExtra("video_id", videoId);
        intent.putExtra("start_time_millis", timeMillis);
        intent.putExtra("autoplay", autoplay);
        intent.putExtra("lightbox_mode", lightboxMode);
        intent.putExtra("app_package", activity.getPackageName());
        return intent;
    }
}
