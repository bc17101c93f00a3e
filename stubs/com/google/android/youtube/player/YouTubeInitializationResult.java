// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: only the result the
// app names, with a plain dialog that offers to install the YouTube app.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public enum YouTubeInitializationResult {
    SERVICE_MISSING;

    /** A dialog explaining the error; its button opens the store page of the YouTube app. */
    public Dialog getErrorDialog(final Activity activity, final int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("The YouTube app is needed to play this video.")
                .setPositiveButton("Get YouTube", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + YouTubeStandalonePlayer.YOUTUBE_PACKAGE));
                        try {
                            activity.startActivityForResult(intent, requestCode);
                        } catch (ActivityNotFoundException e) {
                            Log.w("YouTubeInitResult", "no store app: " + e.getMessage());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
