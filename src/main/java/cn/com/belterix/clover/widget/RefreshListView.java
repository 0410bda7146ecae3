/*
 * Adds pull-to-refresh and load-more to a list view. The header is added first and cannot be
 * selected, and it is collapsed by shrinking its content's height; a drag at the top of the list
 * grows it by a damped amount, and letting go past its resting height starts a refresh. The footer
 * is attached only on request; it asks for the next page when the list comes to rest scrolled to
 * its end, or when tapped. Flags for refreshing, loading and more data gate these triggers, and
 * the host screen must reset them through the public state methods once each task ends.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvirix.R;

/**
 * A ListView whose first row is always its refresh header (so list positions are one higher than
 * the adapter's), with a "load more" footer of its own. Pulling the header down past its height
 * asks the OnTaskDoingListener to refresh; scrolling to the footer (or tapping it) asks for the
 * next page while more data exists. The screen drives the states: showHeaderView /
 * refreshingDataComplete for the header, showLoadingFooterView / loadMoreErro /
 * noMoreDataToBeLoaded / setLoadingMoreDataState for the footer.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Divisor that damps the drag: a finger move of 90 pixels grows the header by 50.
     */
    private static final float OFFSET_RADIO = 1.8f;

    public interface OnTaskDoingListener {
        void refreshingData(RefreshListView view);

        void loadMoreData(RefreshListView view);
    }

    /**
     * Receives the refresh and load-more requests; when it is null the flags still change but no
     * work starts.
     */
    private OnTaskDoingListener onTaskDoingListener;

    private LinearLayout headerView;
    private View headerContent;
    private ImageView headerLoading;
    private TextView headerText;
    /**
     * Resting header height from resources; dragging the header past it arms a refresh.
     */
    private int headerHeight;
    /**
     * True from the start of a refresh until refreshingDataComplete; it blocks both dragging and
     * load-more.
     */
    private boolean refreshing;
    /**
     * Raw Y of the previous touch event, or -1 while no gesture is being tracked.
     */
    private float lastY = -1;

    private View footerView;
    private ImageView footerLoading;
    private TextView footerText;
    private boolean footerAdded;
    /**
     * Starts false, so load-more stays off until setExistMoreData(true) is called.
     */
    private boolean existMoreData;
    /**
     * Set when a page request goes out; the host clears it through addFooterView, loadMoreErro,
     * noMoreDataToBeLoaded or setLoadingMoreDataState(false).
     */
    private boolean loadingMoreData;

    private Animation loadingAnimation;

    public RefreshListView(Context context) {
        super(context);
        init(context);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.circle);
        headerHeight = context.getResources().getDimensionPixelSize(R.dimen.feed_list_header_height);

        headerView = (LinearLayout) inflater.inflate(R.layout.refresh_header_view, null);
        headerContent = headerView.findViewById(R.id.refresh_header_content);
        headerLoading = (ImageView) headerView.findViewById(R.id.refresh_header_loading);
        headerText = (TextView) headerView.findViewById(R.id.refresh_header_text);
        // The header starts collapsed: it stays in the list but takes no height.
        setHeaderHeight(0);
        // Added in the constructor, so before any adapter is set, and not selectable.
        addHeaderView(headerView, null, false);

        footerView = inflater.inflate(R.layout.refresh_footer_view, null);
        footerLoading = (ImageView) footerView.findViewById(R.id.refresh_footer_loading);
        footerText = (TextView) footerView.findViewById(R.id.refresh_footer_text);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadingMore();
            }
        });
        // The footer is prepared here but is only attached by addFooterView.
        setFooterState(false, R.string.click_loadmore);

        // The list listens to its own scrolling; a later setOnScrollListener call would replace
        // this listener and stop scroll-triggered loading.
        super.setOnScrollListener(this);
    }

    public void setOnTaskDoingListener(OnTaskDoingListener onTaskDoingListener) {
        this.onTaskDoingListener = onTaskDoingListener;
    }

    /** Unfolds the header in its "refreshing" state (the listener is not called). */
    public void showHeaderView() {
        refreshing = true;
        setHeaderHeight(headerHeight);
        headerText.setText(R.string.pull_to_refresh_state_refreshing);
        headerLoading.setVisibility(View.VISIBLE);
        // Scrolls to the header so that its refreshing state is in view.
        setSelection(0);
    }

    public void startLoadingAnimation() {
        headerLoading.setVisibility(View.VISIBLE);
        headerLoading.startAnimation(loadingAnimation);
    }

    /** Ends a refresh: the header folds away. */
    public void refreshingDataComplete() {
        refreshing = false;
        headerLoading.clearAnimation();
        headerLoading.setVisibility(View.GONE);
        headerText.setText(R.string.xlistview_header_hint_normal);
        setHeaderHeight(0);
    }

    /** Adds the list's own "load more" footer, once. */
    public void addFooterView() {
        // The flag stops the same footer view from being added twice; every call also resets the
        // footer to its idle text.
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footerView, null, false);
        }
        loadingMoreData = false;
        setFooterState(false, R.string.click_loadmore);
    }

    /** Removes the list's own footer. */
    public void removeFooterView() {
        if (footerAdded) {
            footerAdded = false;
            removeFooterView(footerView);
        }
        loadingMoreData = false;
    }

    public void showLoadingFooterView() {
        loadingMoreData = true;
        setFooterState(true, R.string.pull_to_refresh_state_loading_more);
    }

    /** The next page failed; the footer offers a retry. */
    public void loadMoreErro() {
        loadingMoreData = false;
        setFooterState(false, R.string.xlistview_footer_hint_failed);
    }

    /** All data is shown: the footer says so and loads nothing more. */
    public void noMoreDataToBeLoaded() {
        existMoreData = false;
        loadingMoreData = false;
        setFooterState(false, R.string.xlistview_footer_hint_no_more);
    }

    public void setExistMoreData(boolean existMoreData) {
        this.existMoreData = existMoreData;
        if (existMoreData && !loadingMoreData) {
            setFooterState(false, R.string.click_loadmore);
        }
    }

    /** false when a page has arrived and the footer may ask for the next one. */
    public void setLoadingMoreDataState(boolean loading) {
        loadingMoreData = loading;
        if (!loading) {
            setFooterState(false, R.string.click_loadmore);
        }
    }

    private void startLoadingMore() {
        // Allows one page request at a time, and none while a refresh runs, while the footer is
        // detached or once the data has run out.
        if (!footerAdded || !existMoreData || loadingMoreData || refreshing) {
            return;
        }
        loadingMoreData = true;
        if (onTaskDoingListener != null) {
            onTaskDoingListener.loadMoreData(this);
        }
    }

    private void startRefreshing() {
        showHeaderView();
        startLoadingAnimation();
        if (onTaskDoingListener != null) {
            onTaskDoingListener.refreshingData(this);
        }
    }

    private void setFooterState(boolean loading, int textRes) {
        if (loading) {
            footerLoading.setVisibility(View.VISIBLE);
            footerLoading.startAnimation(loadingAnimation);
        } else {
            footerLoading.clearAnimation();
            footerLoading.setVisibility(View.GONE);
        }
        footerText.setText(textRes);
    }

    private void setHeaderHeight(int height) {
        // The header content sits in the LinearLayout root, so its params are LinearLayout params.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerContent.getLayoutParams();
        // An upward drag can produce a negative height, which is clamped to zero.
        lp.height = Math.max(0, height);
        headerContent.setLayoutParams(lp);
    }

    private int getHeaderHeight() {
        return headerContent.getLayoutParams().height;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastY = ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            // When no DOWN was recorded, the first MOVE starts tracking with a zero delta.
            if (lastY == -1) {
                lastY = ev.getRawY();
            }
            float deltaY = ev.getRawY() - lastY;
            lastY = ev.getRawY();
            // The header is resized only at the top of the list and while no refresh runs, and
            // once it is open an upward drag shrinks it; e.g. height 30 and deltaY -18 give 30 -
            // 10 = 20.
            if (!refreshing && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
                setHeaderHeight((int) (getHeaderHeight() + deltaY / OFFSET_RADIO));
                headerText.setText(getHeaderHeight() > headerHeight
                        ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
                setSelection(0);
                // Consuming the event keeps the list from also scrolling under the drag.
                return true;
            }
            break;
        default:
            // Up, cancel and any other action end the gesture.
            lastY = -1;
            if (!refreshing && getFirstVisiblePosition() == 0) {
                // Past the resting height the refresh starts and the header opens to its resting
                // height; otherwise it snaps shut.
                if (getHeaderHeight() > headerHeight) {
                    startRefreshing();
                } else {
                    setHeaderHeight(0);
                }
            }
            break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires when the list comes to rest with its last row in view; getCount includes the
        // header and footer, so while the footer is attached that last row is the footer.
        if (scrollState == SCROLL_STATE_IDLE && footerAdded && getLastVisiblePosition() >= getCount() - 1) {
            startLoadingMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
