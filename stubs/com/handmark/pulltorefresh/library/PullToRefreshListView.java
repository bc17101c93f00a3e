// Replacement for Android-PullToRefresh's PullToRefreshListView (the project's modified copy, whose
// ListView is the public field lv), written from its callers. The ListView carries one footer of
// its own, an empty row standing for the pull-from-end loading layout (callers count on it).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {
    public final ListView lv;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lv = getRefreshableViewInternal();
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView list = new ListView(context);
        list.addFooterView(new FrameLayout(context), null, false);
        return list;
    }

    @Override
    protected boolean isReadyForPull() {
        ListAdapter adapter = lv.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        if (lv.getFirstVisiblePosition() > 0) {
            return false;
        }
        View first = lv.getChildAt(0);
        return first == null || first.getTop() >= lv.getPaddingTop();
    }

    public void setAdapter(ListAdapter adapter) {
        lv.setAdapter(adapter);
    }
}
