/*
 * Shows the user's viewing history of video items as a paged list, with a header whose extra
 * button opens TweetWeiKeFragmentActivity in the TWEET_WEIKE view type and whose back button pops
 * the fragment stack. The list, datas, page and pageLimit come from ListFragment. This class
 * supplies the layout, the row adapter and the fetch, which runs in a BaseTask with page and
 * pageLimit and passes results to a TaskListenerAdapter built for the load type. Tapping a row
 * checks the pay flag and the network type before opening the player, and result code 8 from the
 * player writes the new watched seconds back into that row.
 */
package cn.com.belterix.clover.view.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.ClassRoomApi;
import cn.com.belterix.clover.album.api.ClassRoomApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.manager.dto.WeiKeDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.view.ContainFragment;
import cn.com.belterix.clover.view.TweetWeiKeFragmentActivity;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.ViewType;

import com.google.gson.Gson;
import com.ioc.annotation.Inject;
import com.ioc.view.FoxIocFragment;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.tools.HttpUtils;
import com.utils.DateUtils;
import com.melvirix.R;

import java.util.ArrayList;

/**
 * @ClassName: HomeWeikFragment 
 */
public class HomeWeikFragment extends ListFragment<ArrayList<WeiKeDTO>, WeiKeDTO>  {
	
	/**
	 * Kept as a field so the button listeners can hide the same dialog they were attached to.
	 */
	private FoxConfirmDialog dialogIntent;
	
	private QuickAdapter<WeiKeDTO> mAdapetr;
	
	@Inject
	private HttpUtils httpUtils;
	
	@Override
	protected void onCreateView(FoxLayoutInflater inflater, View root) {
		initHeader(root);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, final int position, long id) {
		// List positions count header views; with one header, a tap at position 3 maps to datas
		// index 2.
		final int mPostion = position - mListView.getHeaderViewsCount();
		
		// Paid items stop here with the pay dialog, before any network check.
		if(datas.get(mPostion).isNeedPay()){
			UIhelper.showNeedPayDialog(getActivity());
			return;
		}
		final int networkType = getHost().getNetworkType();
		// -1 only shows the network error warning, 1 opens the player directly, and any other
		// value asks for confirmation first.
		if(-1 == networkType){
			FoxToast.showWarning(getActivity(), R.string.ex_network_error,
					Toast.LENGTH_SHORT);
		}else if(1 == networkType){
			gotoPlayerView(datas.get(mPostion));
		}else{
			dialogIntent = new FoxConfirmDialog(getActivity(), R.string.network_notice, R.string.network_not_wifi);
			dialogIntent.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					gotoPlayerView(datas.get(mPostion));
					dialogIntent.hide();
				}
			}).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialogIntent.hide();
				}
			}).setPositiveButtonText(R.string.dialog_ok).setNegativeButtonText(R.string.dialog_cancle);
			if(dialogIntent!=null){
				dialogIntent.show();
			}
		}
	}
	private void initHeader(View v){
		((TextView) v.findViewById(R.id.header_title)).setText(R.string.view_history);
		TextView plus = ((TextView) v.findViewById(R.id.header_operate));
		plus.setVisibility(View.VISIBLE);
		plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), TweetWeiKeFragmentActivity.class);
				intent.putExtra("key_view_type", ViewType.TWEET_WEIKE);
				startActivity(intent);
			}
		});
		plus.setText(R.string.opmore);
		
		v.findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
	}
	
	@Override
	public void onRefresh() {
		// Refresh restarts at page 1, and load-more advances page before fetching, so page always
		// names the page being requested.
		page = 1;
		loadHomeWeikItems(LOAD_REFREASH);
	}
	@Override
	public void onLoadMore() {
		page += 1;
		loadHomeWeikItems(LOAD_MORE);
	}
	
	private HttpUtils getHost(){
		return httpUtils;
	} 
	
	/**
	 * Gson target for the response: MsgResult's success flag and message, plus the list field.
	 */
	class HomeWeike extends MsgResult {
		ArrayList<WeiKeDTO> list;
	}

	@Override
	protected BaseAdapter getAdapter() {
		// Created once and bound to datas itself, so filling datas and calling
		// notifyDataSetChanged updates the rows.
		if(mAdapetr == null){
			mAdapetr = new QuickAdapter<WeiKeDTO>(getActivity(), R.layout.item_pub_weike_layout, datas) {
				@Override
				protected void convert(BaseAdapterHelper helper, WeiKeDTO item) {
					String url = Constants.buildVideoThumbnailUrl(getHost(), item.getResourceId());
					helper.setImageUrl(R.id.img_video_thumb, url);
					helper.setText(R.id.tv_video_name, item.getName());
					helper.setText(R.id.tv_author, getString(R.string.file_type_form, item.getType()));
					// startDateline holds seconds and is multiplied by 1000 for the date text; for
					// example, "1500000000" becomes 1500000000000 ms.
					final long dataLine = Long.parseLong(item.getStartDateline());
					
					if(item.getIsVip()==1){
					    helper.setVisible(R.id.iv_isvip, true);
					}else{
					    helper.setVisible(R.id.iv_isvip, false);
					}
					
					helper.setText(R.id.tv_school,getString(R.string.last_watch_time_form,DateUtils.getDateToStr(dataLine*1000)));

					String seconds = DateUtils.formatTimeLong(((WeiKeDTO)item).getSeconds());
					// Items of type "link" have no duration, so the duration view is hidden for
					// them.
					if("link".equals(item.getType())){
					    helper.setVisible(R.id.tv_scan, false);
					}else{
					    helper.setVisible(R.id.tv_scan, true);
					    helper.setText(R.id.tv_scan, getString(R.string.duration_form, seconds));
					}
				}
				
			};
		}
		return mAdapetr;
	}
	private void loadHomeWeikItems(int type){
		
		BaseTask<Integer, ArrayList<WeiKeDTO>> taskLisTask = new BaseTask<Integer, ArrayList<WeiKeDTO>>() {
			@Override
			protected ArrayList<WeiKeDTO> doInBackground(Integer... params) {
				ClassRoomApi service = new ClassRoomApiImpl();
				try {
					// params[0] and params[1] are the page and pageLimit passed to execute below.
					String json = service.loadHomeWeiKeItems(mContext, params[0], params[1]);
					HomeWeike result = new Gson().fromJson(json,HomeWeike.class);
					
					if (result.isSuccess()) {
						// A successful response without a list gives an empty list rather than
						// null, since null is what this task returns on failure.
						return result.list != null ? result.list : new ArrayList<WeiKeDTO>();
					}
					// Errors are reported through publishProgress, and the task then returns null.
					publishProgress(new AlbumConnectException(result.getMsg()));
				} catch (Exception e) {
					publishProgress(new AlbumConnectException(e.getMessage()));
				}
				return null;
			}
		};
		// The listener receives the load type, refresh or load-more, along with the result.
		taskLisTask.setTaskListener(new TaskListenerAdapter(type));
		taskLisTask.execute(page, pageLimit);
	}
	private void gotoPlayerView(WeiKeDTO weiKeDTO){

		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putInt("seconds", weiKeDTO.getSeconds());
		b.putInt("PubWeiKe", 3);  //历史观看
		b.putString("MicroId", weiKeDTO.getId());
		b.putString("moduleType", weiKeDTO.getModuleType());
		// The row index goes to the player and comes back, so onActivityResult can update the same
		// row.
		b.putInt("position", datas.indexOf(weiKeDTO));
		
		intent.setClass(getActivity(), ContainFragment.class);
		intent.putExtras(b);
		startActivityForResult(intent, 0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 8 carries an update, and the seconds are written only when positive.
		// The row is then redrawn through the shared adapter.
		if(resultCode == 8){
			
			final int position = data.getIntExtra("position", -1);
			final int seconds = data.getIntExtra("seconds", -1);
			if(seconds > 0){
				datas.get(position).setSeconds(seconds);
				getAdapter().notifyDataSetChanged();
			}
		}
	}
	@Override
	protected int getLayoutResId() {
		return R.layout.weik_fragment;
	}
}
