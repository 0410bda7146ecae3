/*
 * A profile-page ListView: a header shows the user's name, view and essay counts, status, avatar
 * and a cover image, and a footer loads more rows. Dragging down while the header sits at the top
 * stretches the cover image; releasing far enough fires the OnRefreshListener, and a Scroller then
 * drives computeScroll to put the cover back to the size saved in mInitRect. Reaching the last row
 * by drag, footer click or scroll idle calls IXListViewLoadMore through startLoadMore. The list is
 * its own scroll listener and forwards each event to the one given to setOnScrollListener. A
 * refresh stays blocked until refreshComplete, and a load until loadMoreComplete or setLoadFailed.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import cn.com.belterix.clover.entity.SpaceInfoDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.widget.xlistview.IXListViewFooter;
import cn.com.belterix.clover.widget.xlistview.IXListViewLoadMore;

import com.tools.HttpUtils;
import com.utils.BitmapManager;
import com.utils.StringUtils;
import com.melvirix.R;

/**用户个人主页*/
public class FleafUserList extends ListView implements  AbsListView.OnScrollListener{
	
	private View headView;
	protected IXListViewFooter mFooterView;
	private TextView nameText;// 个人姓名
	private TextView viewCountText, essayCountText;// 个人被查看次数，个人文章数
	private TextView statusText;// 个人签名
	private ImageView avatarImage;// 头像
	private Rect mInitRect = new Rect();
	private ProgressBar pb;
	private ImageView bgView;
	private int left, bottom, bgViewH;
	private boolean scrollerType;
	/**
	 * Scales finger travel into cover growth, so a 100 px drag makes the cover 15 px taller.
	 */
	private static final float SCROLL_RATIO = .15f;// 头部滚动的速度
	/**
	 * isRefreshing blocks a second refresh until refreshComplete clears it.
	 */
	private boolean isRefreshing ,enablePullTorefresh = true;//是否正在刷新，是否允许加载刷新
	private Scroller mScroller;// 滑动控制器
	/**
	 * Compared against the scaled growth, so the finger must travel at least 247 px, since 37 /
	 * 0.15 is about 246.7.
	 */
	private static final int LEN = 37;// 松开后刷新用户个人信息所需的下拉距离
	private boolean isRefresh;// 是否触发了刷新操作
	private LayoutInflater inflater;
	/**
	 * Makes onLayout set the list's top margin only on the first layout pass.
	 */
	private boolean first = true;
	private float startY;
	/** FootView相关*/
	protected boolean mEnablePullLoad;
	protected boolean mPullLoading;
	private boolean mIsFooterReady;
	protected int mTotalItemCount;
	protected AbsListView.OnScrollListener mScrollListener;
	protected IXListViewLoadMore mLoadMore;
	
	private static final int ANIM_DURATION = 300;// 动画滚动时间

	public FleafUserList(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		// Registers through super because setOnScrollListener is overridden below to only store an
		// outer listener, so this view always gets the scroll callbacks.
		super.setOnScrollListener(this);
		inflater = LayoutInflater.from(context);
		initHeaderView(context);
		mFooterView = new IXListViewFooter(context);
		// The footer starts hidden with load-more off until setPullLoadEnable is called.
		disPullload();
		setOverScrollMode(View.OVER_SCROLL_NEVER);//禁止过度滚动
	}
	
	public void loadUserFace(BitmapManager manager, HttpUtils httpUtils, String suid, String headPortrait) {
		// The avatar URL is built only from the host and suid.
		manager.displayAvatarImage(
				Constants.buildAvatarUrl(httpUtils.getHost(), suid),
				avatarImage);
	}
	
	/**手动刷新背景*/
	public void loadBgView(BitmapManager manager, HttpUtils httpUtils, String suid, boolean isDelete){
		// When isDelete is true, the cached entry for the same cover URL is cleared before it is
		// loaded into bgView.
		if(isDelete)
			manager.clearFrontCache(getContext(),Constants.buildLoadBgViewUrl(httpUtils.getHost(), suid));
		manager.loadFrontCover(Constants.buildLoadBgViewUrl(httpUtils.getHost(), suid), 
				Constants.buildOriginPicturePath(), suid+".png",  bgView);
	}
	
	public void disPullload(){
		mEnablePullLoad = false;
		mFooterView.hide();
		mFooterView.setOnClickListener(null);
	}
	private void initHeaderView(Context context) {
		// Added as a header, so it takes adapter position 0 and is counted in mTotalItemCount.
		headView = inflater.inflate(R.layout.user_listview_header, null);
		nameText = (TextView) headView.findViewById(R.id.name_text);
		viewCountText = (TextView) headView.findViewById(R.id.viewCount_text);
		essayCountText = (TextView) headView.findViewById(R.id.essayCount_text);
		statusText = (TextView) headView.findViewById(R.id.status_text);
		avatarImage = (ImageView) headView.findViewById(R.id.user_avatar);
		pb = (ProgressBar) headView.findViewById(R.id.progress);
		bgView = (ImageView) headView.findViewById(R.id.front_cover);
		addHeaderView(headView);
	}

	public void initHeaderContent(SpaceInfoDTO dto) {
		if (dto != null) {
			Context context = getContext();
			nameText.setText(dto.getName());
			// The count is wrapped in a font tag so that Html.fromHtml draws it in orange after
			// the prefix.
			String viewString = context
					.getString(R.string.view_count_pref1)
					+ "<font color=\"#ff9400\">  "
					+ dto.getViewCount() + "</font>";
			String essayString = context
					.getString(R.string.essay_count_pref)
					+ "<font color=\"#ff9400\">  "
					+ dto.getEssayCount() + "</font>";
			viewCountText.setText(Html.fromHtml(viewString));
			essayCountText.setText(Html.fromHtml(essayString));
			// An empty status falls back to the default text instead of showing a bare prefix.
			if (!StringUtils.isEmpty(dto.getStatus())) {
				statusText.setText(context
						.getString(R.string.status_pref)
						+ dto.getStatus());
			} else {
				statusText
						.setText(context
								.getString(R.string.status_default_text));
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (first){
			// The cast needs the parent to give this list MarginLayoutParams; the -100 top margin
			// is set once because of the first flag.
			MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
			params.setMargins(0, -100, 0, 0);
			first = false;
		}
		// This is checked on every layout until the footer is added. The footer is added once, and
		// only when an adapter is set and its last row is not visible, meaning the rows overflow
		// the view.
		if (!mIsFooterReady && getAdapter() != null) {
			if (getLastVisiblePosition() != (getAdapter().getCount() - 1)) {
				mIsFooterReady = true;
				addFooterView(mFooterView);
			}
		}
	}

	
	public View getHeadView() {
		return headView;
	}
	public ImageView getVgView() {
		return bgView;
	}
	
	public boolean isEnablePullTorefresh() {
		return enablePullTorefresh;
	}

	public void setEnablePullTorefresh(boolean enablePullTorefresh) {
		this.enablePullTorefresh = enablePullTorefresh;
	}

	/**
	 * Vertical drag distance since ACTION_DOWN; it is a field so that ACTION_UP reads the value
	 * from the last move.
	 */
	private int diff;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float motionY = ev.getY();
		int action = ev.getAction();
		// While the snap-back animation runs, events go straight to onTouchEvent, so the header is
		// not resized and child views get no dispatch.
		if (!mScroller.isFinished()) {
			return super.onTouchEvent(ev);
		} else {
			if (headView == null) {
				return super.onTouchEvent(ev);
			} else {
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					// The cover's geometry at touch-down is the baseline for every move and for
					// the release animation.
					left = bgView.getLeft();
					bottom = bgView.getBottom();
					bgViewH = bgView.getHeight();
					startY = motionY;
					break;
				case MotionEvent.ACTION_MOVE:
					diff = (int) (motionY - startY);
					// The header counts as being at the top only if it is shown and its top is not
					// above the list; otherwise the move is checked for load-more at the bottom.
					if (!(headView.isShown() && headView.getTop() >= 0)) {
						// 如果ListView已经滚动到最底部并且用户正在向上滑动
						if (getLastVisiblePosition() == mTotalItemCount - 1
								&& diff < 0 && !mPullLoading
								&& mEnablePullLoad) {
							startLoadMore();
						}
					} else {
						// mInitRect is filled on the first stretch and never reset, so it keeps
						// the unstretched bounds that computeScroll restores.
						if (mInitRect.isEmpty()) {
							mInitRect.set(left, bgView.getTop(),
											bgView.getRight(), bottom);
						}
						// For example, with bottom 300 and diff 200, relaH = 300 + 30 = 330, which
						// is below 337, so isRefresh stays false. An upward drag makes diff
						// negative and shrinks the cover.
						int relaH = (int) (bottom + diff * SCROLL_RATIO);
						if (relaH >= bottom + LEN) {
							isRefresh = true;
						} else {
							isRefresh = false;
						}
						// The replacement params are RelativeLayout params, which extend
						// MarginLayoutParams, so the cast on the next lines holds.
						ViewGroup.LayoutParams h = new RelativeLayout.LayoutParams(
								bgView.getWidth(), relaH);
						bgView.setLayoutParams(h);
						scrollerType = false;
						// On a downward drag the top margin is twice the height growth: diff 200
						// gives 30 px of growth and a 60 px margin.
						if (diff > 0) {
							MarginLayoutParams m = (MarginLayoutParams) bgView
									.getLayoutParams();
							m.setMargins(0, (int) (diff * SCROLL_RATIO * 2),
									0, 0);
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					// Only a release after more than 10 px of downward drag animates the cover
					// back and can refresh.
					if (diff > 10) {
						scrollerType = true;
						// Nothing reads the scroller's x and y values. It only keeps computeScroll
						// resetting the cover for ANIM_DURATION ms.
						mScroller.startScroll(left, bgView.getBottom(), 0
								- left, bgViewH - bgView.getBottom(),
								ANIM_DURATION);
						if (isRefresh) {
							if (!isRefreshing) {
								isRefreshing = true;
								// isRefreshing is set even when pull-to-refresh is disabled, and
								// only refreshComplete clears it.
								if (enablePullTorefresh) {
									refresh();// 触发刷新
								}
								isRefresh = false;
							}
						}
					}
					// The flag is cleared on every release, so the next gesture has to cross the
					// threshold again.
					isRefresh = false;
					break;
				}
			}
			// The event is still dispatched normally, so the list keeps scrolling and its rows
			// still get touches.
			return super.dispatchTouchEvent(ev);
		}
	}

	private void refresh() {// 执行刷新操作
		if (pb != null)
			pb.setVisibility(VISIBLE);
		if (mOnTaskListener != null)
			mOnTaskListener.refreshingData();
	}

	@Override
	public void computeScroll() {
		// On each frame of the animation the top margin is cleared, and the height goes back to
		// mInitRect's height while scrollerType is set.
		if (mScroller.computeScrollOffset()) {
			MarginLayoutParams m = (MarginLayoutParams) bgView
					.getLayoutParams();
			m.setMargins(0, 0, 0, 0);
			int finalH = mInitRect.bottom - mInitRect.top;
			if (!mScroller.isFinished() && scrollerType) {
				ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams(
						bgView.getWidth(), finalH);
				bgView.setLayoutParams(lp);
			}
		}
	}

	public void refreshComplete() {
		if (pb != null)
			pb.setVisibility(GONE);
		// Hides the spinner and lets the next long pull start a refresh.
		isRefreshing = false;
	}
	/**加载失败*/
	public void setLoadFailed(){
		// Only acts while a load is running, so extra calls after completion leave the footer
		// state alone.
		if(mPullLoading){
			mPullLoading = false;
			mFooterView.setState(3);// 失败状态
		}
	}
	/**加载完成*/
	public void loadMoreComplete(){
		if(mPullLoading){
			mPullLoading = false;
			mFooterView.setState(0);// 普通状态
		}
	}
	public void setPullLoadEnable(IXListViewLoadMore loadMore){
		// Only the first call takes effect; a later IXListViewLoadMore is ignored until
		// disPullload turns load-more off.
		if(!mEnablePullLoad){
			mEnablePullLoad = true;
			mLoadMore = loadMore;
			mPullLoading = false;
			mFooterView.show();
			mFooterView.setState(0);// 普通状态
			mFooterView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startLoadMore();
					}
			});
		}
	}
	//设置刷新监听器
	public void setOnTaskListener(OnRefreshListener l){
		mOnTaskListener = l;
	}
	public ImageView getAvatarImage(){
		return avatarImage;
	}
	
	public interface OnRefreshListener{
		void refreshingData();
	}
	
	protected OnRefreshListener mOnTaskListener;

	public void setName(String name) {
		if(nameText != null)
			nameText.setText(name);
	}

	public String getName() {
		return nameText != null ? nameText.getText().toString() : "";
	}
	
	private void startLoadMore(){
		// The drag, footer-click and scroll-idle triggers all pass through this guard, so only one
		// load runs at a time.
		if(mEnablePullLoad&&!mPullLoading){
			mPullLoading = true;
			mFooterView.setState(2);// 加载中状态
			if(mLoadMore!=null)mLoadMore.onLoadMore();	
		}
	}
	
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Stores the listener instead of replacing this view as the real listener; onScroll and
		// onScrollStateChanged forward to it.
		mScrollListener = l;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			// A stop on the last row asks for more; startLoadMore also checks that load-more is
			// enabled.
			if (getLastVisiblePosition() == mTotalItemCount - 1 && mPullLoading == false) {
				//滚动停止在列表底部时加载更多
				startLoadMore();
			}
		}
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// AbsListView's total includes header and footer rows, matching getLastVisiblePosition,
		// which makes the last-row tests line up.
		mTotalItemCount = totalItemCount;
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}
	
}
