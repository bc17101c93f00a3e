// Replacement for Android-PullToRefresh's PullToRefreshBase (the project's modified copy), written
// from its callers: a vertical LinearLayout holding a LoadingLayout header and the refreshable view.
// Pull gesture: while the refreshable view is at its top, a touch dragged downwards moves the header
// into view by half the finger's travel; released with the header fully shown (REFRESH_HEIGHT_DP,
// so a drag of twice that), it stays shown in its loading state and OnRefreshListener.onRefresh is
// called; onRefreshComplete() hides it again. A shorter pull just hides it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.internal.LoadingLayout;

import java.util.HashSet;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    static final int REFRESH_HEIGHT_DP = 60;
    static final float FRICTION = 2f;

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final LoadingLayout header;
    private final T refreshableView;
    private final int refreshHeight;
    private final int touchSlop;
    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing;
    private boolean pulling;
    private float downX, downY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshHeight = (int) (REFRESH_HEIGHT_DP * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new LoadingLayout(context);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /** Builds the view that is pulled (called once, from the constructor). */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the refreshable view shows its first content at its top edge. */
    protected abstract boolean isReadyForPull();

    protected final T getRefreshableViewInternal() {
        return refreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    /** Shows or hides the arrow of the pull header. */
    public void setShowIndicator(boolean showIndicator) {
        header.setIndicatorShown(showIndicator);
    }

    public ILoadingLayout getLoadingLayoutProxy() {
        return new ILoadingLayout() {
            @Override
            public HashSet<LoadingLayout> getLoadingLayouts() {
                HashSet<LoadingLayout> layouts = new HashSet<LoadingLayout>();
                layouts.add(header);
                return layouts;
            }
        };
    }

    /** Ends a refresh: the header goes back out of view. */
    public final void onRefreshComplete() {
        refreshing = false;
        header.reset();
        setHeaderHeight(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startPullIfDraggedDown(event);
                break;
            default:
                pulling = false;
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the touch (an empty list, for example).
                downX = event.getX();
                downY = event.getY();
                return !refreshing && isReadyForPull();
            case MotionEvent.ACTION_MOVE:
                startPullIfDraggedDown(event);
                if (pulling) {
                    int offset = pullOffset(event);
                    setHeaderHeight(offset);
                    if (offset >= refreshHeight) {
                        header.releaseToRefresh();
                    } else {
                        header.pullToRefresh();
                    }
                }
                return pulling;
            case MotionEvent.ACTION_UP:
                if (pulling) {
                    pulling = false;
                    if (pullOffset(event) >= refreshHeight) {
                        startRefresh();
                    } else {
                        onRefreshComplete();
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    onRefreshComplete();
                }
                return false;
            default:
                return pulling;
        }
    }

    private void startPullIfDraggedDown(MotionEvent event) {
        if (pulling || refreshing || !isReadyForPull()) {
            return;
        }
        float dy = event.getY() - downY;
        if (dy > touchSlop && dy > Math.abs(event.getX() - downX)) {
            pulling = true;
        }
    }

    private int pullOffset(MotionEvent event) {
        return Math.max(0, Math.round((event.getY() - downY) / FRICTION));
    }

    private void startRefresh() {
        refreshing = true;
        header.refreshing();
        setHeaderHeight(refreshHeight);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
    }

    private void setHeaderHeight(int height) {
        LayoutParams params = (LayoutParams) header.getLayoutParams();
        if (params.height != height) {
            params.height = height;
            header.setLayoutParams(params);
        }
    }
}
