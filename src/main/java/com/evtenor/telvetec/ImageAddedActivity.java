/*
 * Shows the image saved for sending and lets the user ask to delete it. onCreate decodes the
 * picture from a fixed file on external storage when the launching intent carries an "image"
 * extra, and onCreateOptionsMenu adds one Delete action that opens a yes/no dialog. A Yes answer
 * finishes the activity with RESULT_OK; the activity itself removes no file. onStart and onStop
 * report the screen to analytics.
 */
package com.evtenor.telvetec;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import io.segment.android.Analytics;

public class ImageAddedActivity extends SherlockActivity {
    /**
     * Kept so the anonymous listeners below can call getString on this activity.
     */
    private SherlockActivity activity = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.onCreate(this);
        setContentView(R.layout.p_image_added);

        ImageView imageAdded = (ImageView) findViewById(R.id.imageadded_image);
        // The extra only decides whether anything is shown; the bitmap displayed comes from the
        // file, not from the extra.
        Bitmap image = getIntent().getParcelableExtra("image");
        if(image != null){
            // The shown image is read from the file saved on external storage
            String file_path = Environment.getExternalStorageDirectory().toString();
            String filename = "ImageToSend.jpg";
            // decodeFile returns null when the file is missing or cannot be decoded, and the view
            // is then left without an image.
            Bitmap bitmap = BitmapFactory.decodeFile(file_path + "/" + filename);
            Log.d("TELVETEC", "Load image: " + file_path + "/"+ filename);
            imageAdded.setImageBitmap(bitmap);
        }

        getSupportActionBar().setTitle(activity.getString(R.string.image_added));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Only the positive button is handled; No shares this listener, matches no case, and the
        // dialog simply closes.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent returnIntent = new Intent();
                        setResult(RESULT_OK, returnIntent);
                        finish();
                        break;
                }
            }
        };

        // Delete image
        menu.add("Delete").setIcon(R.drawable.p_post_picture_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            // On "Yes" button confirmation delete the image.
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                builder.setMessage(activity.getString(R.string.deleteimage_explanation))
                        .setPositiveButton(activity.getString(R.string.yes), dialogClickListener)
                        .setNegativeButton(activity.getString(R.string.no), dialogClickListener).show();
                return true;
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // Returning true makes the menu with the Delete item show.
        return true;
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
}
