package com.telvetec.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Interface helpers shared by the screens: the picture sizes asked from the server and the
 * setters that give a text view one of the app's fonts from assets/fonts.
 */
public class InterfaceUtils {

    /**
     * Picture sizes in pixels, passed to Api.getUserPictureURL and Api.getTelvetecPictureURL.
     * SMALL is for list and card avatars, MEDIUM for search and notification rows, LARGE for the
     * card media and the topic header. Size 0 asks for the original picture.
     */
    public static final int SMALL = 128;
    public static final int MEDIUM = 256;
    public static final int LARGE = 1024;

    private static final String ROBOTO_LIGHT = "fonts/Roboto-Light.ttf";
    private static final String ROBOTO_LIGHT_ITALIC = "fonts/Roboto-LightItalic.ttf";
    private static final String ROBOTO_REGULAR = "fonts/Roboto-Regular.ttf";
    private static final String ROBOTO_MEDIUM = "fonts/Roboto-Medium.ttf";
    private static final String ROBOTO_BOLD = "fonts/Roboto-Bold.ttf";
    private static final String ROBOTO_THIN = "fonts/Roboto-Thin.ttf";
    private static final String ROBOTO_CONDENSED_BOLD = "fonts/RobotoCondensed-Bold.ttf";
    private static final String ROBOTO_SLAB_LIGHT = "fonts/RobotoSlab-Light.ttf";

    /**
     * One Typeface per font file. Typeface.createFromAsset reads the file each time it is called,
     * and every row of every list sets a font, so each file is loaded once and shared.
     */
    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public static void setRobotoLight(AssetManager assets, TextView view) {
        setFont(assets, view, ROBOTO_LIGHT);
    }

    public static void setRobotoLightItalic(AssetManager assets, TextView view) {
        setFont(assets, view, ROBOTO_LIGHT_ITALIC);
    }

    public static void setRobotoRegular(AssetManager assets, TextView view) {
        setFont(assets, view, ROBOTO_REGULAR);
    }

    public static void setRobotoMedium(AssetManager assets, TextView view) {
        setFont(assets, view, ROBOTO_MEDIUM);
    }

    public static void setRobotoBold(AssetManager assets, TextView view) {
        setFont(assets, view, ROBOTO_BOLD);
    }

    public static void setRobotoThin(AssetManager assets, TextView view) {
        setFont(assets, view, ROBOTO_THIN);
    }

    public static void setRobotoCondensedBold(AssetManager assets, TextView view) {
        setFont(assets, view, ROBOTO_CONDENSED_BOLD);
    }

    public static void setRobotoSlabLight(AssetManager assets, TextView view) {
        setFont(assets, view, ROBOTO_SLAB_LIGHT);
    }

    /**
     * A null view (a view the layout does not hold) is skipped. When the font file cannot be
     * loaded the view keeps its current typeface.
     */
    private static void setFont(AssetManager assets, TextView view, String path) {
        if (view == null)
            return;

        Typeface typeface = getTypeface(assets, path);
        if (typeface != null)
            view.setTypeface(typeface);
    }

    private static Typeface getTypeface(AssetManager assets, String path) {
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(path);

            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(assets, path);
                    typefaces.put(path, typeface);
                } catch (RuntimeException e) {
                    Log.e("TELVETEC", "Could not load font " + path, e);
                }
            }

            return typeface;
        }
    }
}
