// Replacement for Android-PullToRefresh's LoadingLayout (the project's modified copy), written from
// its callers: the header shown above the list while it is pulled and while it refreshes. Built in
// code: a small progress bar, an arrow indicator and the header label.
package com.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingLayout extends LinearLayout {
    private final ProgressBar progress;
    private final TextView indicator;
    private final TextView headerLabel;
    private boolean indicatorShown = true;

    public LoadingLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progress.setIndeterminate(true);
        indicator = new TextView(context);
        indicator.setPadding(pad, 0, pad, 0);
        headerLabel = new TextView(context);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(headerLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        reset();
    }

    public TextView getHeaderLabel() {
        return headerLabel;
    }

    /** Whether the arrow is shown while pulling. */
    public void setIndicatorShown(boolean shown) {
        indicatorShown = shown;
        indicator.setVisibility(shown && progress.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    public void pullToRefresh() {
        show(false, "\u2193", "Pull to refresh\u2026");
    }

    public void releaseToRefresh() {
        show(false, "\u2191", "Release to refresh\u2026");
    }

    public void refreshing() {
        show(true, "", "Loading\u2026");
    }

    public void reset() {
        pullToRefresh();
    }

    private void show(boolean busy, String arrow, String label) {
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        indicator.setText(arrow);
        indicator.setVisibility(!busy && indicatorShown ? View.VISIBLE : View.GONE);
        headerLabel.setText(label);
    }
}
