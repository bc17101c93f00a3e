// Replacement for Android-PullToRefresh's PullToRefreshListFragment (the project's modified copy),
// written from its callers: a support-v4 ListFragment whose ListView is that of a
// PullToRefreshListView. It keeps ListFragment's own view (progress and list containers, so
// setListShown works) and puts the PullToRefreshListView in place of the plain ListView. Works
// from a layout <fragment> tag and when created in code.
package com.handmark.pulltorefresh.extras.listfragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class PullToRefreshListFragment extends ListFragment {
    private PullToRefreshListView pullToRefreshListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container, savedInstanceState);
        ListView plainList = (ListView) layout.findViewById(android.R.id.list);
        ViewGroup parent = (ViewGroup) plainList.getParent();
        int index = parent.indexOfChild(plainList);
        parent.removeViewAt(index);
        pullToRefreshListView = new PullToRefreshListView(getActivity());
        pullToRefreshListView.lv.setId(android.R.id.list);
        parent.addView(pullToRefreshListView, index, plainList.getLayoutParams());
        return layout;
    }

    public final PullToRefreshListView getPullToRefreshListView() {
        return pullToRefreshListView;
    }
}
