/*
 * Shows the user's classes and the school ranking from a single GET, and posts a cheer when a
 * class's button is pressed. onCreate wires both lists and starts load. load and power each run a
 * ReplyTask whose fetch builds the request, and the results come back on a TaskListener. rankItems
 * is shared between the ranking adapter and the row click, so both must see the same list.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ActivenessClassListAdapter;
import cn.com.belterix.clover.adapter.ActivenessRankItemAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.entity.ActivenessClassItem;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.exception.HttpException;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ioc.annotation.ViewInject;
import com.utils.CollectionUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Class activeness of the week: the user's own classes, each with a cheer ("power") button, and
 * the ranking of the school's classes. A class row opens ActivenessWeekDetailView.
 */
public class ActivenessMainView extends BaseHeaderActivity {

	@ViewInject(id = R.id.activeness_my_class_title)
	private TextView tvMyClassTitle;
	@ViewInject(id = R.id.activeness_my_class_list)
	private ListView lvMyClasses;
	@ViewInject(id = R.id.activeness_rank_title)
	private TextView tvRankTitle;
	@ViewInject(id = R.id.activeness_rank_list)
	private ListView lvRank;
	@ViewInject(id = R.id.activeness_empty)
	private TextView tvEmpty;

	private AppContext appContext;
	private ActivenessClassListAdapter myClassAdapter;
	private ActivenessRankItemAdapter rankAdapter;
	/**
	 * Replaced on every load. Row positions index into it, so it must be the same list handed to
	 * rankAdapter.
	 */
	private List<ActivenessClassItem> rankItems = new ArrayList<ActivenessClassItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_activeness_main);
		appContext = (AppContext) getApplication();
		initHeader(savedInstanceState, R.string.class_activeness);

		myClassAdapter = new ActivenessClassListAdapter(this, new ArrayList<ActivenessClassItem>());
		myClassAdapter.setButtonItemClickListener(new ActivenessClassListAdapter.ButtonItemClickListener() {
			@Override
			public void onSupportButtonClick(long id) {
				power(id);
			}
		});
		lvMyClasses.setAdapter(myClassAdapter);

		rankAdapter = new ActivenessRankItemAdapter(this, ActivenessRankItemAdapter.VIEW_ACTIVITY);
		lvRank.setAdapter(rankAdapter);
		lvRank.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ActivenessMainView.this, ActivenessWeekDetailView.class);
				intent.putExtra("classId", rankItems.get(position).getClassId());
				startActivity(intent);
			}
		});
		load();
	}

	/**
	 * GET {base}/activeness/{uid}/rank: {"success", "msg", "myClasses":[..], "list":[..]}.
	 */
	private void load() {
		// uid is read before the task starts, so fetch only uses a final copy.
		final String uid = appContext.getHost().getId();
		ReplyTask task = new ReplyTask() {
			@Override
			protected String fetch() throws HttpException {
				return httpUtils.httpGetForString(appContext, httpUtils.getHost() + "services/lexin/activeness/" + uid + "/rank");
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<JSONObject>() {
			@Override
			public void onSucess(JSONObject reply) {
				// A missing array becomes an empty list, so an absent section is hidden.
				List<ActivenessClassItem> mine = items(reply.optJSONArray("myClasses"));
				rankItems = items(reply.optJSONArray("list"));
				myClassAdapter.setList(mine);
				rankAdapter.setList(rankItems);
				boolean hasMine = !CollectionUtils.isEmpty(mine);
				boolean hasRank = !CollectionUtils.isEmpty(rankItems);
				// Each title and list is hidden when its data is empty. For example, no own
				// classes but ten ranked ones shows only the ranking section.
				tvMyClassTitle.setVisibility(hasMine ? View.VISIBLE : View.GONE);
				lvMyClasses.setVisibility(hasMine ? View.VISIBLE : View.GONE);
				tvRankTitle.setVisibility(hasRank ? View.VISIBLE : View.GONE);
				lvRank.setVisibility(hasRank ? View.VISIBLE : View.GONE);
				// The empty hint appears only when both lists are empty; otherwise a hint left
				// over from an earlier failure is hidden.
				if (!hasMine && !hasRank) {
					showEmpty(getString(R.string.hint_school_no_activeness));
				} else {
					tvEmpty.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				// A failure without a message falls back to the generic no-activeness hint.
				showEmpty(StringUtils.isEmpty(e.getMessage()) ? getString(R.string.hint_school_no_activeness) : e.getMessage());
			}
		});
		task.execute();
	}

	private void showEmpty(String text) {
		tvEmpty.setText(text);
		tvEmpty.setVisibility(View.VISIBLE);
	}

	private static List<ActivenessClassItem> items(JSONArray array) {
		// Never returns null: an absent array and a null Gson result both become an empty list.
		if (array == null) {
			return new ArrayList<ActivenessClassItem>();
		}
		Type type = new TypeToken<List<ActivenessClassItem>>() {}.getType();
		List<ActivenessClassItem> list = new Gson().fromJson(array.toString(), type);
		return list == null ? new ArrayList<ActivenessClassItem>() : list;
	}

	/**
	 * POST {base}/activeness/{uid}/class/{classId}/power: cheers a class once; the reply carries
	 * the class's new "order" and "percent".
	 */
	private void power(final long classId) {
		final String uid = appContext.getHost().getId();
		ReplyTask task = new ReplyTask() {
			@Override
			protected String fetch() throws HttpException {
				// The POST carries no form values or files; the user and the class are in the
				// path.
				return httpUtils.httpPostForString(appContext, httpUtils.getHost()
						+ "services/lexin/activeness/" + uid + "/class/" + classId + "/power", null, null);
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<JSONObject>() {
			@Override
			public void onSucess(JSONObject reply) {
				// The whole reply object is mapped onto ActivenessClassItem. Gson ignores keys
				// that have no matching field, so only the class's own fields are filled before
				// freshItem updates the row.
				myClassAdapter.freshItem(new Gson().fromJson(reply.toString(), ActivenessClassItem.class));
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				// Uses the same empty-message fallback as load, shown as a warning toast.
				FoxToast.showWarning(ActivenessMainView.this,
						StringUtils.isEmpty(e.getMessage()) ? getString(R.string.start_power_fail) : e.getMessage(),
						Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	/**
	 * Reads the {"success", "msg", ..} reply that fetch() gets: gives it when it succeeded, else
	 * fails with its "msg".
	 */
	abstract static class ReplyTask extends BaseTask<Void, JSONObject> {

		/**
		 * Called from doInBackground; implementations return the raw reply text.
		 */
		protected abstract String fetch() throws HttpException;

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				JSONObject reply = new JSONObject(fetch());
				// optBoolean defaults to false here, so a reply without success counts as a
				// failure.
				if (reply.optBoolean("success")) {
					return reply;
				}
				// Failures leave through publishProgress as an AlbumConnectException, and null is
				// returned. A missing msg gives an empty message, which the listeners replace with
				// their own text.
				publishProgress(new AlbumConnectException(reply.optString("msg")));
			} catch (HttpException e) {
				publishProgress(new AlbumConnectException(e.getMessage()));
			} catch (JSONException e) {
				// A reply that is not a JSON object fails the same way, with the parser's message.
				publishProgress(new AlbumConnectException(e.getMessage()));
			}
			return null;
		}
	}
}
