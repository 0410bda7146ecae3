/*
 * Provides a base fragment for paged lists with pull-to-refresh and load-more. onCreateView
 * inflates the subclass layout, wires the list view and its empty view, sets the subclass adapter,
 * and then either starts a refresh or marks that none is running. Results arrive through
 * TaskListenerAdapter, which tags each task as a refresh or a load-more. A refresh replaces datas
 * and a load-more appends to it; either one stops the list's spinners and uses the page size to
 * decide whether more can be loaded. Subclasses share page, pageLimit and datas with these
 * callbacks and see every outcome through afterExec.
 */
package cn.com.belterix.clover.view.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.xlistview.IXListView;
import cn.com.belterix.clover.widget.xlistview.IXListViewLoadMore;
import cn.com.belterix.clover.widget.xlistview.IXListViewRefreshListener;

import com.ioc.view.FoxIocFragment;
import com.joanzapata.android.BaseQuickAdapter;
import com.melvirix.R;

import java.util.ArrayList;

/**
 * T is the list type a task delivers and K its element type, so a task's result can be appended
 * straight onto datas.
 */
public abstract class ListFragment<T extends ArrayList<K>,K> extends FoxIocFragment implements IXListViewRefreshListener,
		IXListViewLoadMore{

	public AppContext app;

	//获取列表项数据
	public ArrayList<K> datas = new ArrayList<K>();
	
	public IXListView mListView;
	
	private View emView;
	
	/**
	 * Task types passed to TaskListenerAdapter; only LOAD_REFREASH clears datas and updates the
	 * empty view on success.
	 */
	public static final int LOAD_MORE = 0x0110;
	
	public static final int LOAD_REFREASH = 0x0111;
	
	/**
	 * Codes passed to afterExec: CODE_SUCCESS comes with the result list and CODE_FILED with the
	 * exception.
	 */
	public static final int CODE_SUCCESS = 0x0112;
	
	public static final int CODE_FILED = 0x0113;
	
	/**
	 * Within this class, page is only changed by a failed load-more, which lowers it while it is
	 * above 1.
	 */
	public int page;//当前页码
	
	/**
	 * A page shorter than this is taken as the last one: with the default of 12, a result of 7
	 * rows turns load-more off, while 12 rows keeps it on.
	 */
	public int pageLimit = 12;//每页显示条数
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = AppContext.getInstance();
	}
	
	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(getLayoutResId(),null);
		initListView(root);
		// Runs after initListView, so subclass code here already sees mListView with its adapter
		// set.
		onCreateView(inflater,root);
		return root;
	}
	
	/**返回layout资源文件id*/
	protected abstract int getLayoutResId();
	
	private void initListView(View root){
		mListView = (IXListView) root.findViewById(R.id.listview);
		emView = root.findViewById(R.id.empty_view);
		if(isPullRefreshEnable()) mListView.setPullRefreshEnable(this);
		if(isPullLoadEnable()) mListView.setPullLoadEnable(this);
		if(getListHeaderView() != null)mListView.addHeaderView(getListHeaderView());
		mListView.setOnItemClickListener(mOnClickListener);
		mListView.setAdapter(getAdapter());
		
		if(isStartRefresh()){
			mListView.startRefresh();
		}else{
			mListView.NotRefreshAtBegin();
		}
	}
	
	/**
	 * Forwards clicks to onListItemClick with list-view positions, which count any header view
	 * added above the rows.
	 */
	private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			onListItemClick((ListView)parent, view, position, id);
		}
	};
	
	public void onListItemClick(ListView l, View v, int position, long id){
		
	}
	
	/**
	 * {@link FoxIocFragment#onCreateView(FoxLayoutInflater, ViewGroup, Bundle)}方法可以用这个代替
	 * @param inflater  
	 * @param root 由子类覆写的布局文件根元素
	 * */
	protected void onCreateView(FoxLayoutInflater inflater,View root){
		
	}
	
	/**是否允许下拉刷新*/
	protected boolean isPullRefreshEnable(){
		return true;
	}
	
	/**是否允许上拉加载更多*/
	protected boolean isPullLoadEnable(){
		return true;
	}
	
	/**是否第一次启动刷新*/
	protected boolean isStartRefresh(){
		return true;
	}
	
	protected View getListHeaderView(){
		return null;
	}
	
	/**
	 * 适配器
	 * */
	protected abstract BaseAdapter getAdapter();
	
	
	/**下拉刷新，上拉加载更多执行回调时，都会执行这里，可以根据自己需要，执行相关逻辑*/
	protected void afterExec(int code,Object result){
		
	}
	
	/**更新列表空状态*/
	protected void updateEmptyStatus(boolean empty){
		// Needs both R.id.listview and R.id.empty_view in the layout; the two are shown one at a
		// time.
		if(empty){
			mListView.setVisibility(View.GONE);
			emView.setVisibility(View.VISIBLE);
		}else{
			mListView.setVisibility(View.VISIBLE);
			emView.setVisibility(View.GONE);
		}
	}
	
	
	public class TaskListenerAdapter implements BaseTask.TaskListener<T>{
		
		int type;//任务类型
		
		public TaskListenerAdapter(int type) {
			this.type = type;
		}

		@Override
		public void onSucess(T result) {
			
			// afterExec runs before datas changes, so a subclass sees the old rows alongside the
			// new result.
			afterExec(CODE_SUCCESS, result);
			
			// Only a refresh shows the empty view on zero rows; an empty load-more page just ends
			// paging. A refresh with rows hides the empty view again.
			if(type == LOAD_REFREASH) updateEmptyStatus(result.size() == 0);
			
			//停止刷新
			mListView.stopRefresh();
			mListView.stopLoadMore();
			
			// Load-more is switched back on after each full page, since an earlier short page may
			// have turned it off.
			if(result.size() < pageLimit){
				mListView.disablePullLoad();
			}else{
				mListView.setPullLoadEnable(ListFragment.this);
			}
			
			// A refresh starts datas over; a load-more keeps the earlier pages and appends this
			// one.
			if(type == LOAD_REFREASH) datas.clear();
			//成功获取更新数据
			datas.addAll(result);
			//刷新界面 (a QuickAdapter holds a copy of datas)
			if (getAdapter() instanceof BaseQuickAdapter) ((BaseQuickAdapter) getAdapter()).replaceAll(datas); else
			getAdapter().notifyDataSetChanged();
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			
			// A failed load-more lowers the page again, so the next pull asks for the same page.
			if(type == LOAD_MORE && page > 1) page--;
			
			afterExec(CODE_FILED, exception);
			
			// Rows already loaded stay visible after a failure; the empty view appears only when
			// nothing has been loaded.
			if(datas.size()==0){
				updateEmptyStatus(true);
			}
			
			mListView.setLoadFailed();
			mListView.stopRefresh();
			FoxToast.showWarning(getActivity(), exception.getMessage(), Toast.LENGTH_SHORT);
		}
		
	}
	
}
