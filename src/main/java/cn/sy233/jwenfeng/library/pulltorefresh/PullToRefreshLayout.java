/*
 * Wraps a list in a FrameLayout. A downward drag begun at the list's top becomes a refresh, and a
 * scroll that settles on the last item becomes a load-more; both are reported through a Lifecycle
 * listener. The busy flag lets only one run at a time until finishLoading clears it, and
 * canLoadMore can turn load-more off. The constructor builds three overlays: a refresh indicator,
 * an empty message and an error message. showState shows at most one of the last two.
 */
package cn.sy233.jwenfeng.library.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.sy233.Lifecycle;

/**
 * Holds one list: pulling it down past its top refreshes (listener.start()), scrolling to its end
 * loads the next page (listener.stop()). showState shows the empty or error overlay, getStateView
 * gives that overlay, finishLoading ends the refresh or load-more indicator.
 */
public class PullToRefreshLayout extends FrameLayout implements AbsListView.OnScrollListener {
    public static final int STATE_EMPTY = 2;
    public static final int STATE_ERROR = 3;
    private static final int PULL_DISTANCE_DP = 60;

    private Lifecycle listener;
    private boolean canLoadMore = true;
    /**
     * Set by refresh or loadMore and cleared only by finishLoading; while it is true, further
     * refresh and load-more requests are dropped.
     */
    private boolean busy;
    private AbsListView list;
    private final TextView indicator;
    private final TextView emptyView;
    private final TextView errorView;
    /**
     * Holds the Y of ACTION_DOWN when the gesture began with the list at its top, and -1
     * otherwise. Zero or more marks a pull in progress.
     */
    private float downY = -1;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        indicator = overlay(context, "正在刷新...", Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        emptyView = overlay(context, "暂无数据", Gravity.CENTER);
        errorView = overlay(context, "加载失败，点击重试", Gravity.CENTER);
    }

    private TextView overlay(Context context, String text, int gravity) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(0xff999999);
        view.setPadding(20, 20, 20, 20);
        view.setVisibility(GONE);
        // The overlays are appended through super.addView. The override below puts later children,
        // such as the list, at index 0, so the overlays are drawn above them.
        super.addView(view, -1, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
        return view;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // A negative index would append the child above the overlays, so it is placed at 0
        // instead. The last AbsListView added becomes the watched list, with this layout as its
        // scroll listener.
        super.addView(child, index < 0 ? 0 : index, params);
        if (child instanceof AbsListView) {
            list = (AbsListView) child;
            list.setOnScrollListener(this);
        }
    }

    public void setRefreshListener(Lifecycle listener) {
        this.listener = listener;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    public void showState(int state) {
        emptyView.setVisibility(state == STATE_EMPTY ? VISIBLE : GONE);
        errorView.setVisibility(state == STATE_ERROR ? VISIBLE : GONE);
    }

    public View getStateView(int state) {
        // Any state other than STATE_EMPTY, including 0, returns the error view.
        return state == STATE_EMPTY ? emptyView : errorView;
    }

    public void finishLoading() {
        busy = false;
        indicator.setVisibility(GONE);
    }

    private void refresh() {
        if (listener != null && !busy) {
            busy = true;
            // 0 matches neither state, so both overlays are hidden while refreshing.
            showState(0);
            indicator.setText("正在刷新...");
            indicator.setVisibility(VISIBLE);
            listener.start();
        }
    }

    private void loadMore() {
        if (listener != null && canLoadMore && !busy) {
            busy = true;
            // Unlike refresh, load-more shows no indicator and leaves the overlays as they are.
            listener.stop();
        }
    }

    private boolean atTop() {
        // An empty or missing list counts as at the top. Otherwise the first adapter position must
        // be visible, with its top not above the list's top padding, so the list can't scroll up
        // any further.
        return list == null || list.getChildCount() == 0
                || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = atTop() ? event.getY() : -1;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && downY >= 0 && event.getY() > downY) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = atTop() ? event.getY() : -1;
            // The down event is claimed only at the top, so the same gesture's moves and up reach
            // this layout when no child consumed them.
            return downY >= 0;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && downY >= 0) {
            float pulled = event.getY() - downY;
            downY = -1;
            // The threshold is 60 dp in pixels: at density 3, a release at least 180 px below the
            // down point refreshes, and a shorter pull does nothing.
            if (pulled >= PULL_DISTANCE_DP * getResources().getDisplayMetrics().density) {
                refresh();
            }
            return true;
        }
        return downY >= 0 || super.onTouchEvent(event);
    }

    /**
     * The next page loads when the user's scroll ends on the list's last item.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getCount() > 0 keeps an empty list from loading. With 20 items, coming to rest with
        // position 19 visible calls loadMore.
        if (scrollState == SCROLL_STATE_IDLE && view.getCount() > 0
                && view.getLastVisiblePosition() >= view.getCount() - 1) {
            loadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
