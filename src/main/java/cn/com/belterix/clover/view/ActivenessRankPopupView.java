/*
 * getView builds the pop-up content once, and show then fetches the ranking in a BaseTask. The
 * window opens only when the result is non-empty and both Main and the anchor are still alive.
 * Every close path calls dismiss, and the more link dismisses before it starts ActivenessMainView.
 * Failures are only logged, so the user never sees an error.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ActivenessRankItemAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.clover.entity.ActivenessClassItem;
import cn.com.belterix.clover.utils.PopupWindowHelper;
import cn.com.belterix.exception.HttpException;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.util.LogUtils;
import com.tools.HttpUtils;
import com.melvirix.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The weekly pop-up of last week's class activeness ranking, shown by Main once a week. show()
 * loads the ranking and opens the pop-up only when there is one; "view more" opens
 * ActivenessMainView.
 */
public class ActivenessRankPopupView extends PopupWindowHelper {

	/** At most this many classes are shown in the pop-up. */
	private static final int MAX_ROWS = 10;

	// Assigned in getView(), which the base constructor calls: no initialisers here.
	private ListView lvRank;
	private ActivenessRankItemAdapter adapter;

	public ActivenessRankPopupView(Main main, View anchor) {
		super(main, anchor);
	}

	@Override
	public View getView() {
		View view = View.inflate(mContext, R.layout.view_activeness_week_rank_popupwindow, null);
		lvRank = (ListView) view.findViewById(R.id.activeness_rank_popup_list);
		adapter = new ActivenessRankItemAdapter(mContext, ActivenessRankItemAdapter.VIEW_POPUPWINDOW);
		lvRank.setAdapter(adapter);
		// One listener serves both the background and the close button.
		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
		view.findViewById(R.id.activeness_rank_popup_bg).setOnClickListener(close);
		view.findViewById(R.id.activeness_rank_popup_close).setOnClickListener(close);
		view.findViewById(R.id.activeness_rank_popup_more).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed first, so the pop-up is gone before the new screen opens.
				dismiss();
				mContext.startActivity(new Intent(mContext, ActivenessMainView.class));
			}
		});
		return view;
	}

	/**
	 * Loads the ranking (GET {base}/activeness/{uid}/rank, list in "list") and shows the pop-up
	 * when it has classes and the screen is still there.
	 */
	@Override
	public void show() {
		// The uid is read once, before the task runs, and captured as final.
		final String uid = AppContext.getInstance().getHost().getId();
		BaseTask<Void, List<ActivenessClassItem>> task = new BaseTask<Void, List<ActivenessClassItem>>() {
			@Override
			protected List<ActivenessClassItem> doInBackground(Void... params) {
				try {
					HttpUtils httpUtils = (HttpUtils) BeanFactoryProxy.getBean(BeanFactoryProxy.HTTP_U);
					String json = httpUtils.httpGetForString(mContext,
							httpUtils.getHost() + "services/lexin/activeness/" + uid + "/rank");
					JSONObject reply = new JSONObject(json);
					JSONArray list = reply.optJSONArray("list");
					// A reply with success false or without a list returns null and publishes no
					// error.
					if (reply.optBoolean("success") && list != null) {
						return new Gson().fromJson(list.toString(),
								new TypeToken<List<ActivenessClassItem>>() {}.getType());
					}
				} catch (HttpException e) {
					publishProgress(new AlbumConnectException(e.getMessage()));
				} catch (JSONException e) {
					publishProgress(new AlbumConnectException(e.getMessage()));
				}
				return null;
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<List<ActivenessClassItem>>() {
			@Override
			public void onSucess(List<ActivenessClassItem> result) {
				Main main = (Main) mContext;
				// Nothing is shown when the ranking is empty, when Main is finishing, or when the
				// anchor is no longer attached. Showing against a view with no window token would
				// fail with a bad token error.
				if (result.isEmpty() || main.isFinishing() || parent.getWindowToken() == null) {
					return;
				}
				// subList is a view of the first MAX_ROWS entries: for example, 25 classes show
				// the first 10, and 7 classes show all 7.
				adapter.setList(result.size() > MAX_ROWS ? result.subList(0, MAX_ROWS) : result);
				popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				// The failure is only logged, and the weekly pop-up simply does not appear.
				LogUtils.w("activeness ranking not shown: " + e.getMessage());
			}
		});
		task.execute();
	}
}
