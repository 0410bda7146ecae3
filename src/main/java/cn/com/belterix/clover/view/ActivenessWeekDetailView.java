/*
 * Reads the class id from the intent, then fetches that class's week with a ReplyTask. It fills
 * the header title, a summary line and the list of users who cheered. Success and failure both end
 * in a visible state, with either the list or the empty text carrying the outcome.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ActivenessClassPowerRecordAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.entity.ActivenessPowerUser;
import cn.com.belterix.exception.HttpException;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ioc.annotation.ViewInject;
import com.utils.CollectionUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The week of one class ("classId" extra, a long): its activeness, its rank and who cheered it.
 */
public class ActivenessWeekDetailView extends BaseHeaderActivity {

	@ViewInject(id = R.id.activeness_week_summary)
	private TextView tvSummary;
	@ViewInject(id = R.id.activeness_power_list)
	private ListView lvPower;
	@ViewInject(id = R.id.activeness_week_empty)
	private TextView tvEmpty;

	private ActivenessClassPowerRecordAdapter adapter;
	private long classId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_activeness_week_detail);
		initHeader(savedInstanceState, R.string.activeness_class);

		// getLongExtra only reads a long extra; a missing extra, or one stored with another type,
		// gives 0, which still goes into the request path.
		classId = getIntent().getLongExtra("classId", 0);
		adapter = new ActivenessClassPowerRecordAdapter(this, new ArrayList<ActivenessPowerUser>());
		lvPower.setAdapter(adapter);
		load();
	}

	/**
	 * GET {base}/activeness/{uid}/class/{classId}/week: {"success", "msg", "className",
	 * "percent", "order", "list":[{uid, uname, dateline}]}.
	 */
	private void load() {
		// uid is captured before the task runs.
		final String uid = AppContext.getInstance().getHost().getId();
		ActivenessMainView.ReplyTask task = new ActivenessMainView.ReplyTask() {
			@Override
			protected String fetch() throws HttpException {
				return httpUtils.httpGetForString(mContext,
						httpUtils.getHost() + "services/lexin/activeness/" + uid + "/class/" + classId + "/week");
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<JSONObject>() {
			@Override
			public void onSucess(JSONObject reply) {
				String className = reply.optString("className");
				// An empty or missing className keeps the title set in onCreate.
				if (!StringUtils.isEmpty(className)) {
					headerView.setTitle(className);
				}
				// Capped at 100, then shown with two decimals: 123.4 becomes 100.00 and 37.5
				// becomes 37.50. A missing percent shows 0.00, and a missing order shows 0.
				double percent = Math.min(100, reply.optDouble("percent", 0));
				tvSummary.setText(getString(R.string.start_activeness_week_summary,
						String.format("%.2f", percent), reply.optInt("order")));
				List<ActivenessPowerUser> users = new ArrayList<ActivenessPowerUser>();
				JSONArray list = reply.optJSONArray("list");
				if (list != null) {
					List<ActivenessPowerUser> parsed = new Gson().fromJson(list.toString(),
							new TypeToken<List<ActivenessPowerUser>>() {}.getType());
					// A null from Gson keeps the empty list, so setList never gets null.
					if (parsed != null) {
						users = parsed;
					}
				}
				adapter.setList(users);
				// With no cheers yet, the empty text encourages cheering instead of leaving a
				// blank list.
				if (CollectionUtils.isEmpty(users)) {
					tvEmpty.setText(R.string.hint_encourage_power);
					tvEmpty.setVisibility(View.VISIBLE);
				} else {
					tvEmpty.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				// The list keeps whatever it held before; only the empty text shows the error or
				// the generic hint.
				tvEmpty.setText(StringUtils.isEmpty(e.getMessage()) ? getString(R.string.hint_school_no_activeness) : e.getMessage());
				tvEmpty.setVisibility(View.VISIBLE);
			}
		});
		task.execute();
	}
}
