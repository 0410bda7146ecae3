package cn.com.belterix.clover.widget.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvirix.R;

/**
 * The "more" row at the end of an IXListView (and of FleafUserList). It shows one of four states:
 * 0 normal ("tap or scroll for more"), 1 ready (released to load), 2 loading, 3 failed ("tap to
 * retry"). hide() folds it to no height, so a list can keep it added while there is nothing more.
 */
public class IXListViewFooter extends LinearLayout {

    public static final int STATE_NORMAL = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_FAILED = 3;

    private View mContentView;
    private View mProgressBar;
    private TextView mHintView;
    private int mState = STATE_NORMAL;

    public IXListViewFooter(Context context) {
        super(context);
        initView(context);
    }

    public IXListViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LinearLayout moreView = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.xlistview_footer, null);
        addView(moreView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        mContentView = moreView.findViewById(R.id.xlistview_footer_content);
        mProgressBar = moreView.findViewById(R.id.xlistview_footer_progressbar);
        mHintView = (TextView) moreView.findViewById(R.id.xlistview_footer_hint_textview);
        setState(STATE_NORMAL);
    }

    public void setState(int state) {
        mState = state;
        switch (state) {
        case STATE_READY:
            mProgressBar.setVisibility(View.GONE);
            mHintView.setText(R.string.xlistview_footer_hint_ready);
            break;
        case STATE_LOADING:
            mProgressBar.setVisibility(View.VISIBLE);
            mHintView.setText(R.string.pull_to_refresh_state_loading_more);
            break;
        case STATE_FAILED:
            mProgressBar.setVisibility(View.GONE);
            mHintView.setText(R.string.xlistview_footer_hint_failed);
            break;
        default:
            mProgressBar.setVisibility(View.GONE);
            mHintView.setText(R.string.click_loadmore);
            break;
        }
    }

    public int getState() {
        return mState;
    }

    /** Folds the row to no height (it stays in the list). */
    public void hide() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
        lp.height = 0;
        mContentView.setLayoutParams(lp);
        mContentView.setVisibility(View.GONE);
    }

    public void show() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
        lp.height = LayoutParams.WRAP_CONTENT;
        mContentView.setLayoutParams(lp);
        mContentView.setVisibility(View.VISIBLE);
    }

    public boolean isShowing() {
        return mContentView.getVisibility() == View.VISIBLE;
    }
}
