// Replacement for the gesture-imageview library's GestureImageView (com.polites.android), written
// from its caller: FullImageActivity inflates it and loads the full picture into it, and calls
// nothing of its own, so it is an ImageView.
package com.polites.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
