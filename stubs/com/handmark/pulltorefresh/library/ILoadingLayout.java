// Replacement for Android-PullToRefresh's ILoadingLayout (the project's modified copy), written
// from its callers: gives access to the loading layouts (the pull header) of a pull-to-refresh view.
package com.handmark.pulltorefresh.library;

import com.handmark.pulltorefresh.library.internal.LoadingLayout;

import java.util.HashSet;

public interface ILoadingLayout {
    HashSet<LoadingLayout> getLoadingLayouts();
}
