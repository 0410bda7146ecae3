/*
 * Shows a paged list of channel items for the type passed in the launching intent, fetching pages
 * off the main thread and applying the results through a handler. A refresh, from launch, the
 * error view or pull-to-refresh, always requests page 0. A footer click requests currentPage after
 * incrementing it. LoadChannelTask calls tweetService on the application executor and posts one of
 * the VIEW_STATE codes to MyHanlder. The handler merges items into channelDTOs, pushes them to the
 * adapter and toggles the footer, no-data and error views. channelDTOs, currentPage and hasMore
 * are shared by the click listeners, the task setup and the handler.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ChannelAdapter;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.manager.dto.ChannelDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.RefreshListView;
import cn.com.belterix.tweet.service.TweetService;

import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.tools.HttpUtils;
import com.utils.CollectionUtils;
import com.melvirix.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ChannelActivity extends FoxIocActivity {
	
	public static final String CHANNEL_TYPE = "channel_type";

	/**
	 * These values are the message codes LoadChannelTask posts. The task tells a refresh from a
	 * load-more only by pageNum being 0, and the failure codes are the negative ones.
	 */
	public static final int VIEW_STATE_TWEET_LOAD_SUCCESS 	= 0; //加载微博成功
	public static final int VIEW_STATE_TWEETS_REFRESH_SUCCESS = 1; //微博刷新成功
	public static final int VIEW_STATE_LOAD_TWEET_NOMORE = 2; //已经没有更多微博
	public static final int VIEW_STATE_TWEETS_REFRESH_NODATA = 3;//显示没有数据组件
	public static final int VIEW_STATE_FRESH_ERROR         = -1; //刷新失败
	public static final int VIEW_STATE_LOADMORE_ERROR      = -2; //加载更多失败
	
	@Inject
	private TweetService tweetService;

	@Inject
	private HttpUtils httpUtils;
	
	@ViewInject(id=R.anim.circle)private Animation animCircle;
	@ViewInject(id=R.id.refresh_page)
	private View errFreshView;//刷新错误视图
	@ViewInject(id=R.id.view_load_fail)
	private View nodataView;//微博无数据视图
	@ViewInject(id=R.id.view_http_err)
	private View erroView;//网络错误视图
	@ViewInject(id=R.id.listView)
	private RefreshListView mListView;
	
	private HeaderView headerView;
	private ChannelAdapter adapter;
	private View footerView;
	private ImageView moreLoading;
	private TextView tv_more;
	private AppContext appContext;
	
	/**
	 * Replaced in onCreate by the intent extra, which also picks the header title.
	 */
	String type = "parent";
    /**
     * Sent as the page size, and also the threshold: a page with fewer items than this is treated
     * as the last one.
     */
    private int pageLimit = 15;
    private int currentPage = 1;
    List<ChannelDTO> channelDTOs = new ArrayList<ChannelDTO>();
	/**
	 * The handler keeps only a weak reference to this activity, so queued messages do not hold the
	 * activity itself.
	 */
	private MyHanlder mHanlder = new MyHanlder(this);
	private boolean hasMore = true;
	/**
	 * Subjects longer than this keep one more character than the limit, plus "...". With 9, a
	 * 12-character subject becomes its first 10 characters followed by "...".
	 */
	private int TITLE_MAX_LENGTH = 9;
	
	private View.OnClickListener freshClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			freshData(type);
		}
	};
	
	private RefreshListView.OnTaskDoingListener onTaskDoingListener = new RefreshListView.OnTaskDoingListener() {
		@Override
		public void refreshingData(RefreshListView lsistView) {
			freshData(type);
		}
		@Override
		public void loadMoreData(RefreshListView lsistView) {
			
		}
	};
	
	private View.OnClickListener loadMoreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//防止连击
			footerView.setEnabled(false);
			// Incremented before the request. The load-more error case decrements it again, so a
			// retry asks for the same page.
			currentPage++;
			loadMoreDatas(type, currentPage);
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String url = "";
			// List positions are one ahead of channelDTOs, so position 1 maps to index 0. A null
			// entry leaves the url empty.
			if(channelDTOs.get(position-1) != null)
				url = Constants.buildLoadChannelWebUrl(
					httpUtils.getHost(), channelDTOs.get(position-1).getTid());
			
			String title = null;
			if (channelDTOs.get(position-1).getSubject()!=null) {
				title = channelDTOs.get(position-1).getSubject();
				if(title.length()>TITLE_MAX_LENGTH){
					title = title.substring(0, TITLE_MAX_LENGTH+1) + "...";
				}
			}else {
				// An item with no subject falls back to the parent channel title.
				title = getString(R.string.channel_parent_title);
			}
			
			
			UIhelper.goToWebView(ChannelActivity.this, url,title);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_layout);
		appContext = (AppContext) getApplication();
		//获取跳转过来的频道类型
		type = getIntent().getStringExtra(CHANNEL_TYPE);
		
		if(type == null) finish();
		initView(savedInstanceState);
		freshData(type);
		errFreshView.setOnClickListener(freshClickListener);
	}
	
	void initView(Bundle savedInstanceState) {
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		
		// Only "teacher" gets the teacher title. Every other type, including the default "parent",
		// gets the parent title.
		if("teacher".equals(type))headerView.setTitle(R.string.channel_teacher_title);
		else headerView.setTitle(R.string.channel_parent_title);
		
		adapter = new ChannelAdapter(this);
		footerView = getLayoutInflater().inflate(R.layout.list_footerview_layout, null);
		moreLoading = (ImageView) footerView.findViewById(R.id.more_loading);
		tv_more = (TextView) footerView.findViewById(R.id.tv_more);
		footerView.setOnClickListener(loadMoreClickListener);
		
		// The footer starts out detached. The refresh handler attaches it only after a full first
		// page and while hasMore is true.
		mListView.removeFooterView();
		mListView.setAdapter(adapter);
		mListView.setOnTaskDoingListener(onTaskDoingListener);
		mListView.setOnItemClickListener(itemClickListener);
	}
	
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}
	
	private void loadChannels(String type, int pageNum) {
		// The task runs on the application executor, so the service call stays off the UI thread.
		// Results come back only as handler messages.
		appContext.getExecutor().execute(new LoadChannelTask(type, pageNum));
	}
	
	private void freshData(String type) {
		mListView.setVisibility(View.VISIBLE);
		erroView.setVisibility(View.GONE);
		mListView.showHeaderView();
		mListView.startLoadingAnimation();
		
		// The footer is detached for the duration of a refresh. The success and error cases re-add
		// it when more pages remain.
		mListView.removeFooterView(footerView);
		// Refresh itself requests page 0, but currentPage is set to 1, so the first footer click
		// asks for page 2.
		currentPage = 1;
		loadChannels(type, 0);
	}
	
	private void loadMoreDatas(String type, int currentPage) {
		// This spinner is cleared in every load-more outcome the handler receives: success, no
		// more, and error.
		moreLoading.setVisibility(View.VISIBLE);
		moreLoading.startAnimation(animCircle);
		tv_more.setText(R.string.pull_to_refresh_state_loading_more);
	
		loadChannels(type, currentPage);
	}
	
	private class LoadChannelTask implements Runnable {
		private String type;
		private int pageNum;
		private LoadChannelTask(String type, int pageNum) {
			this.type = type;
			this.pageNum = pageNum;
		}
		@Override
		public void run() {
			try {
				// Any exception from this call is caught below and reported as a refresh or
				// load-more failure, chosen by pageNum.
				List<ChannelDTO> temps = tweetService
						.loadChannelItem(type, appContext.getHost().getId(),
								pageNum, pageLimit, ChannelActivity.this);
				if(!CollectionUtils.isEmpty(temps)) {
					// Page 0 is the refresh marker, so these results go to the refresh path rather
					// than the append path.
					if(pageNum==0) {
						Message message = mHanlder.obtainMessage();
						message.what = ChannelActivity.VIEW_STATE_TWEETS_REFRESH_SUCCESS;
						message.obj = temps;
						mHanlder.sendMessage(message);
						
					} else {
						Message message = mHanlder.obtainMessage();
						message.what = ChannelActivity.VIEW_STATE_TWEET_LOAD_SUCCESS;
						message.obj = temps;
						mHanlder.sendMessage(message);
						
					}
					
				} else {
					// An empty or null result from a refresh means no data. On a later page it
					// means the end of the list.
					if(pageNum==0) {
						mHanlder.sendEmptyMessage(ChannelActivity.VIEW_STATE_TWEETS_REFRESH_NODATA);
						
					} else {
						mHanlder.sendEmptyMessage(ChannelActivity.VIEW_STATE_LOAD_TWEET_NOMORE);
						
					}
				}
				
			} catch (Exception e) {
				if(pageNum==0) {
					mHanlder.sendEmptyMessage(ChannelActivity.VIEW_STATE_FRESH_ERROR);
				} else {
					mHanlder.sendEmptyMessage(ChannelActivity.VIEW_STATE_LOADMORE_ERROR);
				}
			}
		}
	}
	
	static class  MyHanlder extends Handler {
		WeakReference<ChannelActivity> reference;
		
		public MyHanlder(ChannelActivity activity) {
			reference = new WeakReference<ChannelActivity>(activity);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			ChannelActivity activity = reference.get();
			switch (msg.what) {
			case ChannelActivity.VIEW_STATE_TWEET_LOAD_SUCCESS: {
				activity.footerView.setEnabled(true);
				activity.moreLoading.clearAnimation();
				activity.moreLoading.setVisibility(View.GONE);
				activity.tv_more.setText(R.string.click_loadmore);
				List<ChannelDTO> channels = (List<ChannelDTO>) msg.obj;
				if(!CollectionUtils.isEmpty(channels)) {
					// Only items not already present by equals are appended. A repeated item from
					// a shifted page is skipped, and the rest keep their order.
					for (int i = 0; i < channels.size(); i++) {
						if(!activity.channelDTOs.contains(channels.get(i)))
							activity.channelDTOs.add(channels.get(i));
					}
					activity.adapter.setData(activity.channelDTOs);
				}
				// With pageLimit 15, a page of 7 items counts as the last one. The footer is
				// removed and hasMore becomes false, so later refreshes do not re-add it.
				if(channels.size() < activity.pageLimit){
					activity.mListView.removeFooterView(activity.footerView);
					activity.hasMore = false;
				}
			}break;
			case ChannelActivity.VIEW_STATE_LOAD_TWEET_NOMORE: {
				activity.footerView.setEnabled(true);
				activity.moreLoading.clearAnimation();
				activity.moreLoading.setVisibility(View.GONE);
				activity.tv_more.setText(R.string.click_loadmore);
				activity.hasMore = false;
				activity.mListView.removeFooterView(activity.footerView);
			}break;
			case ChannelActivity.VIEW_STATE_TWEETS_REFRESH_SUCCESS: {
				List<ChannelDTO> list = (List<ChannelDTO>) msg.obj;
				
				// The loop walks backwards and inserts at index 0, so new items keep their order
				// at the top. For [A, B, C], C goes in first, then B, then A, giving A, B, C ahead
				// of the older items.
				for (int i = list.size() -1 ; i >= 0; i--) {
					if(!activity.channelDTOs.contains(list.get(i))){
						activity.channelDTOs.add(0, list.get(i));
					}
						
				}
				// The footer returns only while more pages may exist, the list is non-empty, and
				// this refresh returned a full page.
				if(activity.hasMore && activity.channelDTOs.size() != 0 && list.size() >= activity.pageLimit)
					activity.mListView.addFooterView(activity.footerView);
				activity.adapter.setData(activity.channelDTOs);
				activity.mListView.refreshingDataComplete();
			}break;
			case ChannelActivity.VIEW_STATE_FRESH_ERROR: {
				FoxToast.showWarning(activity, R.string.ex_network_error, Toast.LENGTH_LONG);
				activity.mListView.refreshingDataComplete();
				// The footer is restored only if items are already shown and more pages remain.
				// The full-screen error view replaces the list only when nothing has loaded yet.
				if(activity.channelDTOs.size() != 0 && activity.hasMore == true)
					activity.mListView.addFooterView(activity.footerView);
				if(activity.channelDTOs.size() == 0){
					activity.mListView.setVisibility(View.GONE);
					activity.erroView.setVisibility(View.VISIBLE);
				}
			}break;
			case ChannelActivity.VIEW_STATE_LOADMORE_ERROR: {
				FoxToast.showWarning(activity, R.string.ex_network_error, Toast.LENGTH_LONG);
				// This undoes the increment made on click, so the next footer click retries the
				// failed page.
				activity.currentPage--;
				activity.footerView.setEnabled(true);
				activity.moreLoading.clearAnimation();
				activity.moreLoading.setVisibility(View.GONE);
				activity.tv_more.setText(R.string.click_loadmore);
			}break;
			case ChannelActivity.VIEW_STATE_TWEETS_REFRESH_NODATA: {
				// An empty refresh keeps any items already shown. The no-data view appears only
				// when the list holds nothing.
				if(activity.channelDTOs.size() == 0) {
					activity.mListView.setVisibility(View.GONE);
					activity.nodataView.setVisibility(View.VISIBLE);
				}
				activity.mListView.refreshingDataComplete();
			}break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
}
