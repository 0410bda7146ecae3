/*
 * Shows one year of a student's growth record in a list, starting from the current calendar year.
 * load is the single path for the first display and for every year picked in the header popup. It
 * updates the header label, shows a loading window and runs a JsonResultTask that parses the reply
 * into RecordList. On success the name line and the list are filled; on failure the list is
 * cleared and the error is toasted. In both cases the empty view follows the list.
 */
package cn.com.belterix.clover.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.adapter.ArrayListAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.ClassRoomApi;
import cn.com.belterix.clover.album.api.ClassRoomApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.JsonResultTask;
import cn.com.belterix.clover.dialog.MDatePickerPop;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;

import com.elrazo.multiselectalbum.LoadingWindow;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.utils.DateUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A student's growth record (a parent's: his child's) for one year (ClassRoomApi.getGrowthRecord),
 * newest first; the year in the header opens a year picker.
 */
public class GrowthRecordActivity extends FoxIocActivity {

	@ViewInject(id = R.id.growth_student)
	private TextView studentText;
	@ViewInject(id = R.id.growth_list)
	private ListView listView;
	@ViewInject(id = R.id.growth_empty)
	private View emptyView;

	private TextView yearText;
	private int year = Calendar.getInstance().get(Calendar.YEAR);
	private RecordAdapter adapter;
	private LoadingWindow loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_growth_record);

		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.Growth_record);
		// The header's operate text serves as the year button, and load keeps its label in step
		// with year.
		yearText = headerView.getOperateTextView();
		yearText.setVisibility(View.VISIBLE);
		yearText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MDatePickerPop pop = new MDatePickerPop(GrowthRecordActivity.this, v);
				pop.setTitle(getString(R.string.growth_choose_year));
				pop.setOnlyShowYear(year);
				pop.setOnDateChangeListener(new MDatePickerPop.OnDateChangeListener() {
					@Override
					public void onChange(int y, int month, int day) {
						// Only the year of the picked date is kept; the month and day are ignored.
						year = y;
						load();
					}
				});
				pop.show();
			}
		});

		adapter = new RecordAdapter(this);
		listView.setAdapter(adapter);
		// load uses yearText and adapter, so it runs only after both are set.
		load();
	}

	private void load() {
		yearText.setText(getString(R.string.growth_year_form, year));
		if (loading == null) {
			loading = new LoadingWindow(this, getWindow().getDecorView());
		}
		loading.show();
		// The year is copied into a final string now, so the request asks for the year chosen at
		// this call even if year changes before the task runs.
		final String loadYear = String.valueOf(year);
		JsonResultTask<RecordList> task = new JsonResultTask<RecordList>(this, RecordList.class) {
			@Override
			protected String request() throws Exception {
				ClassRoomApi api = new ClassRoomApiImpl();
				return api.getGrowthRecord(mContext, loadYear);
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<RecordList>() {
			@Override
			public void onSucess(RecordList result) {
				loading.dismiss();
				studentText.setText(result.studentName);
				studentText.setVisibility(TextUtils.isEmpty(result.studentName) ? View.GONE : View.VISIBLE);
				// A missing list is treated as empty, so neither the adapter nor the empty-view
				// check ever sees null.
				List<Record> records = result.list != null ? result.list : new ArrayList<Record>();
				adapter.setList(records);
				emptyView.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				loading.dismiss();
				// Clearing the list keeps the previous year's records from showing under the new
				// year label.
				adapter.setList(new ArrayList<Record>());
				emptyView.setVisibility(View.VISIBLE);
				FoxToast.showWarning(GrowthRecordActivity.this, exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	private class RecordAdapter extends ArrayListAdapter<Record> {

		RecordAdapter(Activity context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when no recycled view is given; the child views are looked up
			// again on every call.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_growth_record, parent, false);
			}
			// Each row fills month, title, content and date. dateline is multiplied by 1000 before
			// DateUtils formats it, so a stored 1 reaches the formatter as 1000.
			Record r = getItem(position);
			((TextView) convertView.findViewById(R.id.growth_month)).setText(
					getString(R.string.growth_month_form, r.month));
			((TextView) convertView.findViewById(R.id.growth_title)).setText(r.title);
			((TextView) convertView.findViewById(R.id.growth_content)).setText(r.content);
			((TextView) convertView.findViewById(R.id.growth_date)).setText(DateUtils.getDateToStr(r.dateline * 1000));
			return convertView;
		}
	}

	/** One entry of course/user/{uid}/view/child/record. */
	static class Record {
		String month;
		String title;
		String content;
		long dateline;
	}

	/**
	 * Parsed reply of getGrowthRecord: besides what MsgResult holds, it carries the records and
	 * the student's name.
	 */
	static class RecordList extends MsgResult {
		List<Record> list;
		String studentName;
	}
}
