// Replacement for the AmazingListView library's AmazingAdapter (com.foound.widget), written from
// its callers: a BaseAdapter for paged lists. Subclasses give rows through getAmazingView. When the
// last row is shown while more pages may exist, onNextPageRequested(page + 1) is called once; the
// next call waits for notifyMayHaveMorePages(). Pages count from 1 (the first page shown) and
// nextPage() moves the count on. The adapter is also the list's scroll listener (AmazingListView
// registers it), with the callbacks left to subclasses.
package com.foound.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

public abstract class AmazingAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
    private int page = 1;
    private boolean mayHaveMorePages = false;

    /** Asks the subclass to load the given page (one more than the pages loaded so far). */
    protected abstract void onNextPageRequested(int page);

    public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = getAmazingView(position, convertView, parent);
        if (mayHaveMorePages && position == getCount() - 1) {
            mayHaveMorePages = false;
            onNextPageRequested(page + 1);
        }
        return view;
    }

    /** Counts one more loaded page. */
    public void nextPage() {
        page++;
    }

    public void notifyMayHaveMorePages() {
        mayHaveMorePages = true;
        notifyDataSetChanged();
    }

    public void notifyNoMorePages() {
        mayHaveMorePages = false;
        notifyDataSetChanged();
    }
}
