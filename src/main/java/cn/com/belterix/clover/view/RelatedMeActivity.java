/*
 * Shows a paged feed of items that relate to the signed-in user, filtered by a category picked
 * from a title pop-up, plus a separate vote list held in the other child of a ViewSwitcher. Feed
 * pages are fetched on the app executor by LoadDataFromNet, which posts a VIEW_STATE_* code and
 * the fetched page to MyHandler; the handler applies it on the UI thread to tweetItems, the
 * adapter and the list footer. currentPage and viewType are shared between the UI and queued
 * loads: refresh resets the page to 1, loadMore advances it, and a failed later page steps it
 * back. The vote list loads on its own through BaseTask, using first and last item ids as cursors
 * instead of page numbers.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.RelateMeAdapter;
import cn.com.belterix.clover.adapter.VoteListAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.manager.dto.RelateMeDTO;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.utils.UIUtils;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.RefreshListView;
import cn.com.belterix.clover.widget.RelateMeCenterPop;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.clover.widget.xlistview.IXListView;
import cn.com.belterix.clover.widget.xlistview.IXListViewLoadMore;
import cn.com.belterix.clover.widget.xlistview.IXListViewRefreshListener;
import cn.com.belterix.tweet.entity.Attachment;
import cn.com.belterix.tweet.entity.Tweet;
import cn.com.belterix.tweet.service.TweetService;

import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.tools.HttpUtils;
import com.utils.CollectionUtils;
import com.melvirix.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RelatedMeActivity extends FoxIocActivity implements IXListViewRefreshListener,IXListViewLoadMore{
	@Inject
	private HttpUtils httpUtils;
	@Inject
	private TweetService tweetService;
	
	@ViewInject(id = R.id.refresh_page)
	private View			errFreshView;
	
	/**
	 * 网络错误
	 */
	@ViewInject(id = R.id.view_http_err)
	private View error_view;
	/**
	 * 没有消息
	 */
	@ViewInject(id = R.id.view_load_fail)
	private View no_datal_layout;
	@ViewInject(id = R.id.view_tweets_listview)
	private RefreshListView listView;
	private RelateMeAdapter adapter;
	
	/**
	 * Rows behind the feed adapter; only the UI thread (handler and pop-up listener) changes it,
	 * while the background runnable only builds a new list.
	 */
	private List<RelateMeDTO> tweetItems = new ArrayList<RelateMeDTO>();
	
	private HeaderView headerView;
	
	/**
	 * Null means the unfiltered category, which LoadDataFromNet turns into a null type argument
	 * for the service.
	 */
	private ViewType viewType = null;
	
	private AppContext			appContext;
	
	private MyHandler handler = new MyHandler(this);
	
	/**
	 * Direction codes for loadVoteList: LOAD_MORE fetches older items, LOAD_REFREASH fetches newer
	 * ones.
	 */
	private static final int LOAD_MORE = 0x110;
	private static final int LOAD_REFREASH = 0x111;
	
	/**
	 * Handler codes: REFRESH codes answer a page-1 request and replace the rows, LOAD codes answer
	 * a later page and append; negative values are failures.
	 */
	public static final int VIEW_STATE_LOAD_SUCCESS = 0;
	public static final int VIEW_STATE_REFRESH_SUCCESS = 1;
	public static final int VIEW_STATE_REFRESH_NODATA = 2;
	public static final int VIEW_STATE_LOAD_NODATA = 3;
	public static final int VIEW_STATE_LOAD_ERRO = -2;
	public static final int VIEW_STATE_REFRESH_ERRO = -3;
	
	RelateMeCenterPop			popuWindow;
	/**
	 * One-based number of the last feed page requested.
	 */
	int currentPage = 1;
	
	/**
	 * 投票
	 */
	@ViewInject(id = R.id.switcher)
	private ViewSwitcher switcher;
	
	/**
	 * Pop-up index now on screen; VOTE_INDEX means the switcher is showing the vote list instead
	 * of the feed.
	 */
	private int selectedPosition = 0;
	
	@ViewInject(id = R.id.voteListView)
	private IXListView voteListView;
	
	private List<TweetItem> voteList = new ArrayList<TweetItem>();
	private VoteListAdapter voteAdapter = new VoteListAdapter(this);
	private static final int VOTE_INDEX = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_relate_me);
		appContext = (AppContext) getApplication();
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.getTitleTv().setOnClickListener(titleClickListener);
		headerView.setTitle(R.string.view_settings_related_me);
		
		Drawable drawable = getResources().getDrawable(R.drawable.icon_arrow_bottom_gray_small);
	    // setCompoundDrawables draws nothing unless bounds are set first, so both drawables get
	    // their intrinsic size here.
	    drawable.setBounds(new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
	    Drawable drawable2 = getResources().getDrawable(R.drawable.icon_trans);
	    drawable2.setBounds(new Rect(0, 0, drawable2.getIntrinsicWidth(), drawable2.getIntrinsicHeight()));
	    headerView.getTitleTv().setCompoundDrawables(drawable2, null, drawable, null);		
		adapter = new RelateMeAdapter(httpUtils, tweetItems,this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(listItemClickListener);
		listView.setOnTaskDoingListener(onTaskDoingListener);
		
		// First load runs with viewType still null, so the unfiltered feed is shown.
		refresh();
		errFreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		
		voteListView.setAdapter(voteAdapter);
		voteListView.setPullLoadEnable(this);
		voteListView.setPullRefreshEnable(this);
		voteListView.setOnItemClickListener(listItemClickListener);
		// The vote list is not fetched here; the pop-up's vote case starts its first refresh when
		// its adapter is still empty.
		voteListView.NotRefreshAtBegin();
		
	}
	
	/**
	 * The page is advanced before the request; if it fails, the VIEW_STATE_LOAD_ERRO branch
	 * decrements it, so the next attempt asks for the same page again.
	 */
	private void loadMore(){
		currentPage++;
		loadDataFromNet(viewType, currentPage);
	}
	
	/**
	 * 刷新数据
	 */
	private void refresh(){
		error_view.setVisibility(View.GONE);
		no_datal_layout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		listView.removeFooterView();
		listView.showHeaderView();
		currentPage = 1;
		// Always page 1 for the current filter; the handler's refresh branch then replaces every
		// row rather than appending.
		loadDataFromNet(viewType, 1);
	}
	private void refreshedSuccess(){
	}
	private View.OnClickListener titleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The pop-up is built once and reused; each open only re-marks the current selection.
			if(popuWindow == null){
				popuWindow = new RelateMeCenterPop(RelatedMeActivity.this, v);
				popuWindow.setInitAdapter(Arrays.asList(getResources().getStringArray(R.array.related_me)));
				popuWindow.setListViewItemListener(pupOnItemClickListener);
			}
			popuWindow.setPosition(selectedPosition);
			popuWindow.show();
		}
	};
	
	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Feed and vote lists share this listener, so the parent's id picks the branch.
			switch (parent.getId()) {
			case R.id.voteListView:
				TweetItem tweetItem = (TweetItem)parent.getAdapter().getItem(position);
    			if(tweetItem != null){
    				appContext.setTempTweetItem(tweetItem);
    				UIUtils.toTweetDetailView(position, tweetItem, ViewType.VOTE,RelatedMeActivity.this);
    			}
				break;

			default:
				Intent intent = new Intent(RelatedMeActivity.this, TweetCommentView.class);
				// The subtraction assumes one header row ahead of the data, e.g. a tap at position
				// 1 opens tweetItems.get(0).
				intent.putExtra("key_tweet_id", tweetItems.get(position-1).getFeedId());
				intent.putExtra("key_tweet_module","feed");
				intent.putExtra("key_view_type", ViewType.TWEET_COMMENT_AT_ME.toString());
				intent.putExtra("key_tweet_type",tweetItems.get(position-1).getFeedType());
				startActivity(intent);
				break;
			}
		}
	};
	
    private AdapterView.OnItemClickListener pupOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long arg3) {
			
			popuWindow.dismiss();
			
			// Picking the item already shown closes the pop-up without reloading anything.
			if(selectedPosition == position){
				return;
			}
			
			// The switcher has the feed and vote pages, so showNext toggles; leaving the vote page
			// flips back to the feed before a feed case reloads.
			if(selectedPosition == VOTE_INDEX){
				switcher.showNext();
			}
			
			switch (position) {
			case 0:
				currentPage = 1;
				// Old rows are cleared and the adapter notified before refresh, so the previous
				// category is not shown while the new page loads.
				tweetItems.clear();
				adapter.notifyDataSetChanged();
				viewType = null;
				refresh();
				headerView.setTitle(R.string.view_settings_related_me);
				break;
			case 1:
				currentPage = 1;
				tweetItems.clear();
				adapter.notifyDataSetChanged();
				viewType = ViewType.TWEET_AT_ME;
				refresh();
				headerView.setTitle(R.string.view_conversation_at_me);
				break;
			case 2:
				currentPage = 1;
				tweetItems.clear();
				adapter.notifyDataSetChanged();
				viewType = ViewType.TWEET_COMMENT_AT_ME;
				refresh();
				headerView.setTitle(R.string.view_title_tweet_comments);
				break;
			case 3:
				currentPage = 1;
				tweetItems.clear();
				adapter.notifyDataSetChanged();
				viewType = ViewType.TWEET_PRAISE_ME;
				refresh();
				headerView.setTitle(R.string.praise);
				break;
			case VOTE_INDEX:
				switcher.showNext();
				no_datal_layout.setVisibility(View.GONE);
				// The vote list is fetched only on the first visit; later visits reuse the rows
				// already held.
				if(voteAdapter.getCount() == 0)
					voteListView.startRefresh();
				headerView.setTitle(R.string.my_vote);
				break;
			}
			// Recorded after the switch so the next pick knows whether the switcher is on the vote
			// page.
			selectedPosition = position;
		}
    	
    };
    
	private RefreshListView.OnTaskDoingListener onTaskDoingListener = new RefreshListView.OnTaskDoingListener() {
		
		@Override
		public void refreshingData(RefreshListView view) {
			refresh();
		}
		
		@Override
		public void loadMoreData(RefreshListView view) {
			// The footer spinner shows until the handler sets it to error, no-more or ready.
			listView.showLoadingFooterView();
			loadMore();
		}
	};
	
	/**
	 * 如果是加载下一页出现错误，则currentPage减1
	 * @param viewType
	 * @param pageNum
	 */
	private void loadDataFromNet(ViewType viewType, int pageNum) {
		// Filter and page are copied into the runnable, so a later change of viewType or
		// currentPage does not alter a request already queued.
		appContext.getExecutor().execute(new LoadDataFromNet(viewType, pageNum));
	}
	
	private class LoadDataFromNet implements Runnable{
		ViewType viewType;
		int pageNum;
		
		private LoadDataFromNet(ViewType viewType,int pageNum) {
			this.viewType = viewType;
			this.pageNum = pageNum;
		}

		@Override
		public void run() {
			Message msg = null;
			try {
				msg = handler.obtainMessage();
				// Maps the filter to the service's type string; a filter with no branch here,
				// including null, leaves type null.
				String type = null;
				if(viewType == ViewType.TWEET_COMMENT_AT_ME){
					type = "comment";
				}else if(viewType == ViewType.TWEET_RELATE_ME){
					type = "comment_like";
				}else if(viewType == ViewType.TWEET_PRAISE_ME){
					type = "like";
				}else if(viewType == ViewType.TWEET_AT_ME){
					type = "relative";
				}
				// Pages hold 10 rows; the handler compares against the same 10 to decide whether
				// another page may exist.
				List<RelateMeDTO> list = tweetService.loadRelateMeItem(type, 
						appContext.getHost().getId(), pageNum, 10, RelatedMeActivity.this);
				if(pageNum==1){
					if(CollectionUtils.isEmpty(list)){
						msg.what = VIEW_STATE_REFRESH_NODATA;
						handler.sendMessage(msg);
					}else{
						msg.what = VIEW_STATE_REFRESH_SUCCESS;
						msg.obj = list;
						handler.sendMessage(msg);
					}
				}else{
					if(CollectionUtils.isEmpty(list)){
						msg.what = VIEW_STATE_LOAD_NODATA;
						msg.obj = list;
						handler.sendMessage(msg);
					}else{
						msg.what = VIEW_STATE_LOAD_SUCCESS;
						msg.obj = list;
						handler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				// A fresh message is taken because the one from the try block may already have
				// been sent; any exception is reported with the same network text, and the page
				// number again picks the refresh or load code.
				msg = handler.obtainMessage();
				msg.obj  = appContext.getString(R.string.ex_network_not_connect);
				if(pageNum==1){
					msg.what = VIEW_STATE_REFRESH_ERRO;
					handler.sendMessage(msg);
				}else{
					msg.what = VIEW_STATE_LOAD_ERRO;
					handler.sendMessage(msg);
				}
			}
		}
	}
	
	/**
	 * Static with a weak reference, so messages still queued do not keep the activity reachable.
	 */
	static class MyHandler extends Handler{
		WeakReference<RelatedMeActivity> reference;
		
		public MyHandler(RelatedMeActivity activity){
			reference = new WeakReference<RelatedMeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RelatedMeActivity activity = reference.get();
			
			switch (msg.what) {
			case VIEW_STATE_LOAD_ERRO:
				// E.g. loadMore moved the page from 2 to 3 and the fetch failed, so this brings it
				// back to 2.
				activity.currentPage--;
				String errorMsg = (String)msg.obj;
				activity.showErrorMessage(errorMsg);
				activity.listView.loadMoreErro();
				break;
			case VIEW_STATE_LOAD_NODATA:
				activity.listView.noMoreDataToBeLoaded();
				break;
			case VIEW_STATE_REFRESH_ERRO:
				errorMsg = (String)msg.obj;
				activity.showErrorMessage(errorMsg);
				activity.listView.refreshingDataComplete();
				// The error view only replaces the list when no rows are held; otherwise the old
				// rows stay and only the toast appears.
				if(CollectionUtils.isEmpty(activity.tweetItems)){
					activity.listView.setVisibility(View.GONE);
					activity.error_view.setVisibility(View.VISIBLE);
				}
				break;
			case VIEW_STATE_REFRESH_SUCCESS:
				List<RelateMeDTO> tempTweetItems = (List<RelateMeDTO>)msg.obj;
				activity.tweetItems.clear();
				activity.tweetItems.addAll(tempTweetItems);
				activity.adapter.notifyDataSetChanged();
				/**准备刷新成功后加载数据*/
				activity.listView.refreshingDataComplete();
				// A full page of 10 means more may exist, so the load-more footer is added; a
				// shorter page leaves none, since refresh removed it.
				if(tempTweetItems.size() >= 10){
					activity.listView.addFooterView();
					activity.listView.setExistMoreData(true);
				}
				break;
			case VIEW_STATE_LOAD_SUCCESS:
				List<RelateMeDTO> moreTweetItem = (List<RelateMeDTO>)msg.obj;
				activity.tweetItems.addAll(moreTweetItem);
				activity.adapter.notifyDataSetChanged();
				// E.g. a page of 7 rows ends paging; a full page of 10 re-arms the footer for the
				// next scroll.
				if (moreTweetItem.size() < 10) {
					activity.listView.noMoreDataToBeLoaded();
				}else {
					/**准备加载成功，数据后加载数据*/
					activity.listView.setLoadingMoreDataState(false);
				}
				break;
			case VIEW_STATE_REFRESH_NODATA:
				activity.listView.refreshingDataComplete();
				activity.refreshedSuccess();
				// The empty layout shows only when no rows are held at all.
				if(CollectionUtils.isEmpty(activity.tweetItems)){
					activity.listView.setVisibility(View.GONE);
					activity.no_datal_layout.setVisibility(View.VISIBLE);
				}
				break;
			}
			
			super.handleMessage(msg);
		}
	}

	private void showErrorMessage(String msg) {
		FoxToast.showWarning(this, msg, Toast.LENGTH_SHORT);
	}
	
	/*推文中search链接点击*/
	public void onLinkButtonClicked(Attachment result) {
		UIhelper.goToWebView(this, result.getUrl(), result.getText());
	}
	
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}
	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	@Override
	public void onLoadMore() {
		loadVoteList(LOAD_MORE);
	}

	@Override
	public void onRefresh() {
		loadVoteList(LOAD_REFREASH);
	}
	
	/**
	 * 异步加载投票列表
	 */
	private void loadVoteList(final int type) {
		
		BaseTask<Void, List<TweetItem>> loadTask = new BaseTask<Void, List<TweetItem>>() {

			@Override
			protected List<TweetItem> doInBackground(Void... params) {
				List<TweetItem> datas = null;
				try {
					// Refresh asks for items newer than the first held id, or the latest items
					// when nothing is held; load-more asks for items older than the last held id.
					String minIdNotIncludeSelf = null,maxIdNotIncludeSelf = null;
					if(type == LOAD_REFREASH){
						if(voteList.size()>0)
							minIdNotIncludeSelf = voteList.get(0).getId();
					}else{
						maxIdNotIncludeSelf = voteList.get(voteList.size()-1).getId();
					}
					// Pages hold 15 items, the same size onSucess compares against; on an
					// exception datas stays null.
					datas = tweetService.loadTweets(minIdNotIncludeSelf, maxIdNotIncludeSelf, -1, 15, Tweet.TweetType.VOTE);
					
				} catch (Exception e) {
					publishProgress(new AlbumConnectException(e.getMessage()));
				}
				return datas;
			}
		};
		loadTask.setTaskListener(new BaseTask.TaskListener<List<TweetItem>>() {

			@Override
			public void onSucess(List<TweetItem> result) {
				voteListView.stopRefresh();
				voteListView.stopLoadMore();
				if(!CollectionUtils.isEmpty(result)){
					if(type == LOAD_REFREASH){
						// Newer items go in front and older ones at the end, e.g. held [c, b] plus
						// refreshed [e, d] gives [e, d, c, b].
						voteList.addAll(0, result);
					}else{
						voteList.addAll(result);
					}
					// Any result shorter than 15, from either direction, turns pull-to-load off; a
					// full one turns it back on.
					if(result.size() < 15){
						voteListView.disablePullLoad();
					}else{
						voteListView.setPullLoadEnable(RelatedMeActivity.this);
					}
					
					voteAdapter.setList(voteList);
					return;
				}else{
					// An empty result shows the no-data layout only when nothing was loaded
					// before.
					if(voteList.size() == 0){
						voteListView.disablePullLoad();
						no_datal_layout.setVisibility(View.VISIBLE);
					}
				}
				
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				// With nothing held, load-more stays off after a failure; both spinners are
				// stopped either way.
				if(voteList.size() == 0){
					voteListView.disablePullLoad();
				}
				voteListView.stopRefresh();
				voteListView.stopLoadMore();
				
			}
			
		});
		loadTask.execute();
	
	}
	
	
}
