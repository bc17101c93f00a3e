package com.telvetec.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picks the user's picture from the gallery or takes it with the camera. The answer comes back
 * to the calling activity's onActivityResult under GALLERY_REQUEST (the chosen image is the
 * result's data Uri) or CAMERA_REQUEST (the photo is read with readBitmap).
 */
public class CameraUtils {

    private static final int GALLERY_REQUEST = 1000;
    private static final int CAMERA_REQUEST = 1001;
    /**
     * Asks for the camera permission. Its answer goes to onRequestPermissionsResult, which the
     * callers do not handle: the user taps the camera again once it is granted.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 1002;

    /**
     * readBitmap decodes the photo at a reduced resolution that keeps its shorter side at least
     * this long, the size the callers then reduce it to. A full camera photo would take tens of
     * megabytes as a bitmap.
     */
    private static final int MIN_DECODED_SHORTER_SIDE = 1024;

    /**
     * Where the camera writes the last photo asked by launchCamera, and the resolver that reads
     * it back. readBitmap takes no arguments, so both are kept here between the two calls.
     */
    private static Uri cameraOutputUri;
    private static ContentResolver contentResolver;

    /**
     * Opens the gallery to choose an image. ACTION_PICK on the media store's images is used when
     * an app answers it, otherwise any app that can give image content (ACTION_GET_CONTENT).
     */
    public static void launchGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }

        try {
            activity.startActivityForResult(intent, GALLERY_REQUEST);
        } catch (ActivityNotFoundException e) {
            Log.e("TELVETEC", "No gallery app to pick a picture", e);
        }
    }

    /**
     * Opens the camera to take a photo, which it saves at a new media store entry (EXTRA_OUTPUT)
     * for readBitmap. From Android 6 the app, which declares the camera permission, must hold it
     * before it may ask for a capture: when it does not, the permission is requested instead and
     * the user takes the photo on the next try.
     */
    public static void launchCamera(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d("TELVETEC", "Asking for the camera permission");
            activity.requestPermissions(new String[] {Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST);
            return;
        }

        contentResolver = activity.getApplicationContext().getContentResolver();
        cameraOutputUri = createOutputUri(activity);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraOutputUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        try {
            activity.startActivityForResult(intent, CAMERA_REQUEST);
        } catch (ActivityNotFoundException e) {
            Log.e("TELVETEC", "No camera app to take a picture", e);
        }
    }

    /**
     * Reads the photo the camera saved for the last launchCamera. Null when no photo was asked
     * for or it cannot be read.
     */
    public static Bitmap readBitmap() {
        if (cameraOutputUri == null || contentResolver == null) {
            Log.e("TELVETEC", "No camera photo to read");
            return null;
        }

        try {
            // First pass reads only the size, to choose the sample size of the real decoding.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            decode(bounds);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);

            Bitmap bitmap = decode(options);
            if (bitmap == null)
                Log.e("TELVETEC", "Camera photo could not be decoded: " + cameraOutputUri);

            return bitmap;
        } catch (IOException e) {
            Log.e("TELVETEC", "Camera photo could not be read: " + cameraOutputUri, e);
        } catch (RuntimeException e) {
            Log.e("TELVETEC", "Camera photo could not be read: " + cameraOutputUri, e);
        }

        return null;
    }

    /**
     * Scales the image down, keeping its proportions, so that its shorter side is at most
     * maxShorterSide: a 3000x2000 image and 1024 give 1536x1024. An image already within the size
     * is returned as it is, and the original is never recycled. Null gives null.
     */
    public static Bitmap reduceShorterSideOfImage(Bitmap image, int maxShorterSide) {
        if (image == null)
            return null;

        int width = image.getWidth();
        int height = image.getHeight();
        int shorterSide = Math.min(width, height);

        if (shorterSide <= maxShorterSide)
            return image;

        float scale = (float) maxShorterSide / shorterSide;
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));

        return Bitmap.createScaledBitmap(image, newWidth, newHeight, true);
    }

    /**
     * A new entry in the media store's images, so that the camera app may write to it whatever
     * the Android version. Where the media store refuses it, a file in the app's external cache
     * is used on the versions that still let a file Uri be passed to another app.
     */
    private static Uri createOutputUri(Activity activity) {
        String name = "telvetec_" + System.currentTimeMillis() + ".jpg";

        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, name);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null)
                return uri;
        } catch (RuntimeException e) {
            Log.e("TELVETEC", "Media store refused a new image", e);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            File dir = activity.getExternalCacheDir();
            if (dir == null)
                dir = activity.getCacheDir();

            return Uri.fromFile(new File(dir, name));
        }

        return null;
    }

    private static Bitmap decode(BitmapFactory.Options options) throws IOException {
        InputStream stream = contentResolver.openInputStream(cameraOutputUri);
        if (stream == null)
            throw new IOException("No stream for " + cameraOutputUri);

        try {
            return BitmapFactory.decodeStream(stream, null, options);
        } finally {
            stream.close();
        }
    }

    /**
     * The largest power of two that keeps the shorter side at least MIN_DECODED_SHORTER_SIDE; 1
     * when the size is unknown.
     */
    private static int sampleSize(int width, int height) {
        int shorterSide = Math.min(width, height);
        int sampleSize = 1;

        if (shorterSide <= 0)
            return sampleSize;

        while (shorterSide / (sampleSize * 2) >= MIN_DECODED_SHORTER_SIDE)
            sampleSize *= 2;

        return sampleSize;
    }
}
