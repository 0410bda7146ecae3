package cn.com.belterix.clover.widget.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.utils.DateUtils;
import com.melvirix.R;

import java.util.Date;

/**
 * A ListView with pull-down refresh and a "more" footer. Its refresh header is the list's first
 * header view (folded to no height while idle), so callers count it through
 * getHeaderViewsCount(); the footer is added with the adapter. Refresh starts when the header is
 * pulled past its height or through startRefresh(); load-more when the list is scrolled to the
 * footer or the footer is tapped. Both go to their listeners only while enabled, and one at a
 * time.
 */
public class IXListView extends ListView implements AbsListView.OnScrollListener {

    /** The pull is divided by this, so the header follows the finger at a slower pace. */
    private static final float OFFSET_RADIO = 1.8f;

    private float mLastY = -1;
    private OnScrollListener mScrollListener;

    private IXListViewRefreshListener mRefreshListener;
    private LinearLayout mHeaderView;
    private View mHeaderContent;
    private TextView mHeaderHint;
    private TextView mHeaderTime;
    private View mHeaderProgress;
    private int mHeaderHeight;
    private boolean mEnablePullRefresh = false;
    private boolean mPullRefreshing = false;

    private IXListViewLoadMore mLoadMore;
    private IXListViewFooter mFooterView;
    private boolean mEnablePullLoad = false;
    private boolean mPullLoading = false;
    private boolean mIsFooterReady = false;

    public IXListView(Context context) {
        super(context);
        initWithContext(context);
    }

    public IXListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithContext(context);
    }

    public IXListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWithContext(context);
    }

    private void initWithContext(Context context) {
        super.setOnScrollListener(this);
        mHeaderHeight = context.getResources().getDimensionPixelSize(R.dimen.feed_list_header_height);
        mHeaderView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
        mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
        mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
        mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
        mHeaderProgress = mHeaderView.findViewById(R.id.xlistview_header_progressbar);
        setVisibleHeight(0);
        addHeaderView(mHeaderView, null, false);

        mFooterView = new IXListViewFooter(context);
        mFooterView.hide();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer goes in once, before the adapter, so it is the list's last row.
        if (!mIsFooterReady) {
            mIsFooterReady = true;
            addFooterView(mFooterView, null, false);
        }
        super.setAdapter(adapter);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mScrollListener = l;
    }

    /** Turns pull-down refresh on; the listener gets every refresh. */
    public void setPullRefreshEnable(IXListViewRefreshListener listener) {
        mRefreshListener = listener;
        mEnablePullRefresh = listener != null;
        if (!mEnablePullRefresh) {
            setVisibleHeight(0);
        }
    }

    /** Turns the footer on: it is shown in its normal state and loads the next page. */
    public void setPullLoadEnable(IXListViewLoadMore listener) {
        mLoadMore = listener;
        mEnablePullLoad = listener != null;
        mPullLoading = false;
        if (mEnablePullLoad) {
            mFooterView.show();
            mFooterView.setState(IXListViewFooter.STATE_NORMAL);
            mFooterView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoadMore();
                }
            });
        } else {
            disablePullLoad();
        }
    }

    /** Hides the footer; there is nothing more to load. */
    public void disablePullLoad() {
        mEnablePullLoad = false;
        mPullLoading = false;
        mFooterView.hide();
        mFooterView.setOnClickListener(null);
    }

    /** Shows the header as refreshing and tells the refresh listener (once per refresh). */
    public void startRefresh() {
        if (mPullRefreshing) {
            return;
        }
        mPullRefreshing = true;
        setVisibleHeight(mHeaderHeight);
        showHeaderState(true);
        setSelection(0);
        if (mRefreshListener != null) {
            mRefreshListener.onRefresh();
        }
    }

    /** The list starts folded and idle: no refresh is shown until one is asked for. */
    public void NotRefreshAtBegin() {
        mPullRefreshing = false;
        showHeaderState(false);
        setVisibleHeight(0);
    }

    /** Ends a refresh: the header folds away and shows the time of this refresh next time. */
    public void stopRefresh() {
        if (mPullRefreshing) {
            mPullRefreshing = false;
            mHeaderTime.setText(DateUtils.formatDate(new Date(), "HH:mm"));
        }
        showHeaderState(false);
        setVisibleHeight(0);
    }

    /** Ends a load-more; the footer is ready for the next page. */
    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
        }
        if (mEnablePullLoad) {
            mFooterView.setState(IXListViewFooter.STATE_NORMAL);
        }
    }

    /** Ends a load-more that failed; the footer offers a retry. */
    public void setLoadFailed() {
        mPullLoading = false;
        if (mEnablePullLoad) {
            mFooterView.setState(IXListViewFooter.STATE_FAILED);
        }
    }

    public boolean isRefreshing() {
        return mPullRefreshing;
    }

    private void startLoadMore() {
        if (!mEnablePullLoad || mPullLoading || mPullRefreshing) {
            return;
        }
        mPullLoading = true;
        mFooterView.setState(IXListViewFooter.STATE_LOADING);
        if (mLoadMore != null) {
            mLoadMore.onLoadMore();
        }
    }

    private void showHeaderState(boolean refreshing) {
        mHeaderProgress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        mHeaderHint.setText(refreshing ? R.string.pull_to_refresh_state_refreshing
                : R.string.xlistview_header_hint_normal);
    }

    private void setVisibleHeight(int height) {
        if (height < 0) {
            height = 0;
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
        lp.height = height;
        mHeaderContent.setLayoutParams(lp);
    }

    private int getVisibleHeight() {
        return mHeaderContent.getLayoutParams().height;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mLastY = ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            final float deltaY = ev.getRawY() - mLastY;
            mLastY = ev.getRawY();
            if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
                    && (getVisibleHeight() > 0 || deltaY > 0)) {
                setVisibleHeight((int) (getVisibleHeight() + deltaY / OFFSET_RADIO));
                mHeaderHint.setText(getVisibleHeight() > mHeaderHeight
                        ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
                setSelection(0);
                return true;
            }
            break;
        default:
            mLastY = -1;
            if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0) {
                if (getVisibleHeight() > mHeaderHeight) {
                    startRefresh();
                } else if (getVisibleHeight() > 0) {
                    setVisibleHeight(0);
                }
            }
            break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A scroll that comes to rest on the footer asks for the next page.
        if (scrollState == SCROLL_STATE_IDLE && mEnablePullLoad
                && getLastVisiblePosition() >= getCount() - 1 && getCount() > getHeaderViewsCount() + 1) {
            startLoadMore();
        }
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
