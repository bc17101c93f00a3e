// Replacement for the AmazingListView library's AmazingListView (com.foound.widget), written from
// its callers: a ListView that makes an AmazingAdapter its scroll listener.
package com.foound.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AmazingListView extends ListView {

    private AmazingAdapter adapter;

    public AmazingListView(Context context) {
        super(context);
    }

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter instanceof AmazingAdapter ? (AmazingAdapter) adapter : null;
        super.setAdapter(adapter);
        setOnScrollListener(this.adapter);
    }

    /** The AmazingAdapter that was set (callers notify it directly). */
    @Override
    public AmazingAdapter getAdapter() {
        return adapter;
    }
}
