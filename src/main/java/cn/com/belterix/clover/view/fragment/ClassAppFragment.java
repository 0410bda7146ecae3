/*
 * Builds a parent's class tab as one pull-to-refresh list: its headers are a fixed grid of app
 * cells, a header with today's lessons and a section header, and its rows are the child's status
 * items. onCreateView assembles the headers and the adapter, then starts a refresh. onRefresh
 * fires two independent tasks: loadScheduler for the lessons header and loadSituations(null) for
 * the first page of items. onLoadMore asks for the page after the last item held in situations.
 * Every task callback returns early once the fragment has no activity, so a late reply never
 * touches the views.
 */
package cn.com.belterix.clover.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ArrayListAdapter;
import cn.com.belterix.clover.adapter.ClassAppAdapter;
import cn.com.belterix.clover.adapter.SchedulerAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.ClassRoomApi;
import cn.com.belterix.clover.album.api.ClassRoomApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.JsonResultTask;
import cn.com.belterix.clover.entity.ClassApp;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.view.ChannelActivity;
import cn.com.belterix.clover.view.ClassFileView;
import cn.com.belterix.clover.view.GrowthRecordActivity;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.clover.view.TimeTableActivity;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.PaCourseHeader;
import cn.com.belterix.clover.widget.xlistview.IXListView;
import cn.com.belterix.clover.widget.xlistview.IXListViewLoadMore;
import cn.com.belterix.clover.widget.xlistview.IXListViewRefreshListener;

import com.ioc.view.FoxIocFragment;
import com.utils.DateUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab 1 of Main for parents: the child's class apps (parents' channel, timetable, growth record,
 * exam results, class files), today's lessons (PaCourseHeader with a SchedulerAdapter) and the
 * child's latest status items (attendance, meals, ...), newest first, paged by id.
 */
public class ClassAppFragment extends FoxIocFragment implements IXListViewRefreshListener, IXListViewLoadMore {

	/**
	 * Page size sent with each status request. A reply shorter than this ends paging: a page of 20
	 * keeps load-more on, while a page of 7 turns it off.
	 */
	private static final int STATUS_LIMIT = 20;
	/**
	 * Cells per row of the app grid. The app list is padded with blank cells to a multiple of
	 * this, so 5 apps become 8 cells over 2 rows.
	 */
	private static final int APP_COLUMNS = 4;

	private AppContext appContext;
	private IXListView listView;
	private PaCourseHeader courseHeader;
	private SchedulerAdapter schedulerAdapter;
	private StatusAdapter statusAdapter;
	/**
	 * All status items loaded so far, in the order the pages arrived. It is the list given to the
	 * adapter, and its last item supplies the next page's max id.
	 */
	private List<Situation> situations = new ArrayList<Situation>();
	/**
	 * App cells of the grid, including blank padding cells; buildAppsView rebuilds it. A blank
	 * cell has no id and gets no click listener.
	 */
	private List<ClassApp> apps = new ArrayList<ClassApp>();

	public static ClassAppFragment create() {
		return new ClassAppFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read here because buildAppsView, which runs from onCreateView, needs the context's app
		// list.
		appContext = AppContext.getInstance();
	}

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_class_app, null);
		listView = (IXListView) view.findViewById(R.id.class_app_list);

		// The headers appear in the order they are added: the app grid first, then the lessons
		// header, then the section header above the status rows.
		listView.addHeaderView(buildAppsView());
		courseHeader = new PaCourseHeader(getActivity());
		schedulerAdapter = new SchedulerAdapter(getActivity());
		courseHeader.setHeaderAdapter(schedulerAdapter);
		// The loading text stays until loadScheduler's reply replaces it or shows the empty view.
		courseHeader.updateStatus(R.string.loading);
		listView.addHeaderView(courseHeader);
		listView.addHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.pa_app_header, null));

		statusAdapter = new StatusAdapter(getActivity());
		listView.setAdapter(statusAdapter);
		listView.setPullRefreshEnable(this);
		listView.setPullLoadEnable(this);
		// Starting a refresh leads to onRefresh, which does the first load of both the lessons and
		// the status items.
		listView.startRefresh();
		return view;
	}

	/**
	 * Called by Main when the tab is chosen.
	 */
	public void setTitle(HeaderView headerView) {
		// May run before this fragment is attached, so the header's own activity gives the text.
		headerView.setTitle(R.string.pa_classroom);
		// Main's tabs share this header, so every control another tab may have shown is hidden
		// again here.
		headerView.getTitleTv().setVisibility(View.VISIBLE);
		headerView.getRivSetting().setVisibility(View.GONE);
		headerView.getSearchView().setVisibility(View.GONE);
		headerView.getStudyRadioGroup().setVisibility(View.GONE);
		headerView.getRivSift().setVisibility(View.GONE);
	}

	/**
	 * Reloads the lessons and the status items (Main calls it when new messages arrived).
	 */
	public void refresh() {
		// Main may call this before onCreateView has run or after the fragment has left its
		// activity; in either case there is nothing to refresh.
		if (listView != null && getActivity() != null) {
			listView.startRefresh();
		}
	}

	@Override
	public void onRefresh() {
		// The two loads run side by side; each one stops only its own part of the list state.
		loadScheduler();
		// A null max id asks for the newest page and makes the success callback replace the held
		// items instead of appending to them.
		loadSituations(null);
	}

	@Override
	public void onLoadMore() {
		// Sends the id of the oldest item held as the max id; after 20 items, that is the 20th
		// item's id. With nothing held, this becomes a first-page load, which clears the list.
		loadSituations(situations.isEmpty() ? null : situations.get(situations.size() - 1).id);
	}

	// ---- apps ---------------------------------------------------------------------------------

	private View buildAppsView() {
		// Cleared first, so a second call when the view is re-created does not double the cells.
		apps.clear();
		addApp(Constants.APP_ID_CHANNAL_PARENT, R.string.channel_parent_title, R.drawable.icon_parent_channel);
		// The timetable cell is added only when the app context's list lacks the entry "kebiao".
		// The class file cell below follows the same rule for "banjiwenjian".
		if (!appContext.getApps().contains("kebiao")) {
			addApp(Constants.APP_ID_TIME_TABLE, R.string.time_table, R.drawable.ic_table);
		}
		addApp(Constants.APP_ID_GROWTH_RECORD, R.string.Growth_record, R.drawable.ic_growth_record);
		addApp(Constants.APP_ID_SCHOOL_REPORT, R.string.school_Report, R.drawable.ic_school_report);
		if (!appContext.getApps().contains("banjiwenjian")) {
			addApp(Constants.APP_ID_CLASS_FILE, R.string.classfile_title, R.drawable.icon_classfile_black);
		}
		// Pads with blank ClassApp cells so the last row is full and every cell gets the same
		// share of width. With 3 apps one blank is added; with 4, none.
		while (apps.size() % APP_COLUMNS != 0) {
			apps.add(new ClassApp());
		}
		// The adapter is used only to produce the cell views, which are placed into plain
		// horizontal rows below.
		ClassAppAdapter adapter = new ClassAppAdapter(getActivity());
		adapter.setImageSize(getResources().getDimensionPixelSize(R.dimen.chat_file_image_size));
		adapter.setList(apps);

		LinearLayout grid = new LinearLayout(getActivity());
		grid.setOrientation(LinearLayout.VERTICAL);
		grid.setBackgroundColor(getResources().getColor(R.color.white));
		LinearLayout row = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			// A new row starts at every multiple of APP_COLUMNS. Index 0 always starts one, so row
			// is set before any cell is added.
			if (i % APP_COLUMNS == 0) {
				row = new LinearLayout(getActivity());
				row.setOrientation(LinearLayout.HORIZONTAL);
				grid.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			// No convertView is passed, so each cell is a separate new view.
			View cell = adapter.getView(i, null, row);
			final ClassApp app = apps.get(i);
			// Padding cells have no id and stay inert.
			if (!TextUtils.isEmpty(app.getId())) {
				cell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openApp(app);
					}
				});
			}
			// Zero width with weight 1 splits the row equally among its APP_COLUMNS cells.
			row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		// AbsListView layout params are used because the grid is added as a header of the list
		// view.
		grid.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return grid;
	}

	/**
	 * The name is resolved through getString, so this runs only while the fragment is attached, as
	 * it is during onCreateView.
	 */
	private void addApp(String id, int name, int icon) {
		ClassApp app = new ClassApp();
		app.setId(id);
		app.setName(getString(name));
		app.setResId(icon);
		apps.add(app);
	}

	/**
	 * Dispatches on the cell's id; an id matching none of the constants does nothing.
	 */
	private void openApp(ClassApp app) {
		String id = app.getId();
		if (Constants.APP_ID_CHANNAL_PARENT.equals(id)) {
			// The channel_type extra tells the channel screen to show the parent channel.
			startActivity(new Intent(getActivity(), ChannelActivity.class).putExtra("channel_type", "parent"));
		} else if (Constants.APP_ID_TIME_TABLE.equals(id)) {
			startActivity(new Intent(getActivity(), TimeTableActivity.class));
		} else if (Constants.APP_ID_GROWTH_RECORD.equals(id)) {
			startActivity(new Intent(getActivity(), GrowthRecordActivity.class));
		} else if (Constants.APP_ID_SCHOOL_REPORT.equals(id)) {
			((Main) getActivity()).addFragmentToStack(new ExamResultsFragment());
		} else if (Constants.APP_ID_CLASS_FILE.equals(id)) {
			startActivity(new Intent(getActivity(), ClassFileView.class));
		}
	}

	// ---- today's lessons and status --------------------------------------------------------------

	private void loadScheduler() {
		// request returns the raw reply, which the task turns into a SchedulerList for the
		// listener.
		JsonResultTask<SchedulerList> task = new JsonResultTask<SchedulerList>(getActivity(), SchedulerList.class) {
			@Override
			protected String request() throws Exception {
				ClassRoomApi api = new ClassRoomApiImpl();
				return api.loadSchedulerInfo(mContext);
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<SchedulerList>() {
			@Override
			public void onSucess(SchedulerList result) {
				// The reply may arrive after the fragment has left its activity; in that case the
				// header views are not touched.
				if (getActivity() == null) {
					return;
				}
				courseHeader.hideEmptyView();
				// A missing list counts as a day without lessons.
				List<SchedulerAdapter.Lesson> lessons = result.list != null ? result.list
						: new ArrayList<SchedulerAdapter.Lesson>();
				schedulerAdapter.setList(lessons);
				// An empty day shows the empty text with the no-lesson message in place of the
				// loading text.
				if (lessons.isEmpty()) {
					courseHeader.getEmptyText().setVisibility(View.VISIBLE);
					courseHeader.updateStatus(R.string.no_lesson_today);
				} else {
					courseHeader.getEmptyText().setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				if (getActivity() == null) {
					return;
				}
				// On failure the empty text is hidden and the header's empty view is shown. The
				// adapter keeps whatever lessons it already had.
				courseHeader.getEmptyText().setVisibility(View.GONE);
				courseHeader.showEmptyView();
			}
		});
		task.execute();
	}

	/**
	 * Loads the status items older than maxId (the newest ones when null).
	 */
	private void loadSituations(final String maxId) {
		JsonResultTask<SituationList> task = new JsonResultTask<SituationList>(getActivity(), SituationList.class) {
			@Override
			protected String request() throws Exception {
				ClassRoomApi api = new ClassRoomApiImpl();
				// The second argument is always null. maxId is the paging cursor and STATUS_LIMIT
				// the page size.
				return api.loadSituations(mContext, null, maxId, STATUS_LIMIT);
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<SituationList>() {
			@Override
			public void onSucess(SituationList list) {
				if (getActivity() == null) {
					return;
				}
				// A missing list is treated as an empty page.
				List<Situation> result = list.list != null ? list.list : new ArrayList<Situation>();
				// Both stop calls run because the same callback serves both refresh and load-more.
				listView.stopRefresh();
				listView.stopLoadMore();
				// Only a first-page load replaces the held items; a later page is appended after
				// them.
				if (maxId == null) {
					situations.clear();
				}
				situations.addAll(result);
				// A short page means no older items remain, so pull-to-load is turned off. A full
				// page turns it back on, which also undoes an earlier disable after a new refresh.
				if (result.size() < STATUS_LIMIT) {
					listView.disablePullLoad();
				} else {
					listView.setPullLoadEnable(ClassAppFragment.this);
				}
				// The whole accumulated list is handed over each time, so the adapter shows
				// refreshed and appended pages alike.
				statusAdapter.setList(situations);
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				if (getActivity() == null) {
					return;
				}
				listView.stopRefresh();
				// Marks the load-more footer as failed. The held items are left unchanged.
				listView.setLoadFailed();
				FoxToast.showWarning(getActivity(), exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	private class StatusAdapter extends ArrayListAdapter<Situation> {

		StatusAdapter(Activity context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are recycled through convertView, and all three texts are set every time,
				// so a reused row shows no stale values.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_child_status, parent, false);
			}
			// dateline is multiplied by 1000 before formatting, so it is read as seconds:
			// 1,700,000,000 becomes 1,700,000,000,000 ms.
			Situation s = getItem(position);
			((TextView) convertView.findViewById(R.id.status_name)).setText(s.studentName);
			((TextView) convertView.findViewById(R.id.status_content)).setText(s.content);
			((TextView) convertView.findViewById(R.id.status_time)).setText(DateUtils.getDateToStr(s.dateline * 1000));
			return convertView;
		}
	}

	// ---- server shapes ------------------------------------------------------------------------

	static class SchedulerList extends MsgResult {
		/**
		 * Today's lessons from the reply's list field; null when the server sends none.
		 */
		List<SchedulerAdapter.Lesson> list;
	}

	/** One status item of course/user/{uid}/child/status/list. */
	static class Situation {
		/**
		 * Item id; the oldest one held becomes the maxId cursor for the next page.
		 */
		String id;
		String studentName;
		String content;
		/**
		 * Seconds; the row adapter multiplies it by 1000 before formatting.
		 */
		long dateline;
	}

	static class SituationList extends MsgResult {
		List<Situation> list;
	}
}
