package com.telvetec.thirdPartyUtils;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

/**
 * Loads pictures from the server into image views, in the background and with a placeholder
 * shown until the picture arrives or when it cannot be had. The work is handed on to Picasso,
 * which keeps the downloads and the decoded pictures cached and cancels a view's earlier request
 * when the view is reused for another url (as list rows are).
 */
public class ImageLoader {

    private final Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }

    /**
     * Shows the picture at url, kept in the memory cache for the next rows that show it. A null
     * or empty url leaves the placeholder.
     */
    public void DisplayImage(String url, ImageView imageView, int placeholderResId) {
        Picasso.with(context)
                .load(validUrl(url))
                .placeholder(placeholderResId)
                .error(placeholderResId)
                .into(imageView);
    }

    /**
     * Shows a picture at its full size, as FullImageActivity does. Such a picture is shown once
     * and is large, so it is not kept in the memory cache where it would push out the small ones.
     */
    public void DisplayFullImage(String url, ImageView imageView, int placeholderResId) {
        Picasso.with(context)
                .load(validUrl(url))
                .memoryPolicy(MemoryPolicy.NO_STORE)
                .placeholder(placeholderResId)
                .error(placeholderResId)
                .into(imageView);
    }

    /**
     * Picasso refuses an empty or blank path, but takes null as "no picture": it cancels the
     * view's request and shows the placeholder.
     */
    private static String validUrl(String url) {
        if (url == null || url.trim().length() == 0)
            return null;

        return url;
    }
}
