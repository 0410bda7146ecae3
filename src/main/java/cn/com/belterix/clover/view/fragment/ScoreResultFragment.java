/*
 * Shows the scores of one exam in a pull-to-refresh list under a summary header. The class, exam
 * and student ids travel in the arguments bundle and are read back in onCreate. Each refresh sends
 * them to loadScore through a JsonResultTask, and bind then fills the header and hands the rows to
 * RowAdapter. Whether the reply names a student sets studentView, which bind, the adapter and the
 * row click all read to choose between subject rows and student rows. In class mode a tapped row
 * pushes a new instance of this fragment for that student's uid.
 */
package cn.com.belterix.clover.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.adapter.ArrayListAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.ClassRoomApi;
import cn.com.belterix.clover.album.api.ClassRoomApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.JsonResultTask;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.xlistview.IXListView;
import cn.com.belterix.clover.widget.xlistview.IXListViewRefreshListener;

import com.ioc.view.FoxIocFragment;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The scores of one exam (ClassRoomApi.loadScore): for a student (his own, a parent's child, or
 * the one a teacher picked) the score of each subject with the class average and best, his total
 * and rank; for a teacher without a student the class's totals and ranks, each opening that
 * student's scores. Pushed on Main's stack.
 */
public class ScoreResultFragment extends FoxIocFragment implements IXListViewRefreshListener {

	/**
	 * Copied from the arguments in onCreate; examId can change later through refresh.
	 */
	private String classId;
	private String examId;
	/**
	 * Null lets the server choose; after a student reply, bind stores the uid the server returned,
	 * so later refreshes ask for that same student.
	 */
	private String studentUid;

	private IXListView listView;
	private View emptyView;
	/**
	 * Hidden until the first successful bind, so a failed first load shows no blank labels.
	 */
	private View header;
	private RowAdapter adapter;
	/**
	 * True when the last reply carried a student uid; rows are drawn and clicks handled by the
	 * mode of the data last bound.
	 */
	private boolean studentView;

	/**
	 * studentUid may be null: the server then takes the user himself (a student), his first child
	 * (a parent), or the whole class (a teacher).
	 */
	public static ScoreResultFragment newInstance(String classId, String examId, String studentUid) {
		ScoreResultFragment fragment = new ScoreResultFragment();
		// The ids go in the arguments so they survive the fragment being recreated; onCreate reads
		// them back.
		Bundle args = new Bundle();
		args.putString("classId", classId);
		args.putString("examId", examId);
		args.putString("studentUid", studentUid);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Without arguments all three ids stay null and are sent to loadScore as null.
		if (args != null) {
			classId = args.getString("classId");
			examId = args.getString("examId");
			studentUid = args.getString("studentUid");
		}
	}

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.single_ixlistview, null);
		((TextView) view.findViewById(R.id.header_title)).setText(R.string.school_Report);
		// The shared header layout's plus button has no use on this screen.
		view.findViewById(R.id.header_plus).setVisibility(View.GONE);
		view.findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		listView = (IXListView) view.findViewById(R.id.listview);
		emptyView = view.findViewById(R.id.empty_view);
		// Inflated separately and added as a list header, so list positions count it; the click
		// handler subtracts it.
		header = LayoutInflater.from(getActivity()).inflate(R.layout.view_score_header, null);
		header.setVisibility(View.GONE);
		listView.addHeaderView(header);
		adapter = new RowAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setPullRefreshEnable(this);
		listView.disablePullLoad();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Positions include the header views: with one header, position 1 is adapter row
				// 0, and a tap on the header itself gives -1 and is ignored.
				int index = position - listView.getHeaderViewsCount();
				// Only class-mode rows lead anywhere; the subject rows of a student view do
				// nothing when tapped.
				if (!studentView && index >= 0 && index < adapter.getCount()) {
					((Main) getActivity()).addFragmentToStack(
							newInstance(classId, examId, adapter.getItem(index).studentUid));
				}
			}
		});
		// The first load runs through the list's refresh path, which leads to onRefresh.
		listView.startRefresh();
		return view;
	}

	/**
	 * Shows another exam of the same class (Main, when a new score arrives while this is on top).
	 */
	public void refresh(String examId) {
		// classId and studentUid are kept, so a student view stays on the same student for the new
		// exam.
		this.examId = examId;
		if (getArguments() != null) {
			// Also written into the arguments, so a recreated fragment loads the new exam rather
			// than the first one.
			getArguments().putString("examId", examId);
		}
		// Before onCreateView there is no list yet; the first load then picks up the new examId.
		if (listView != null) {
			listView.startRefresh();
		}
	}

	@Override
	public void onRefresh() {
		// classId, examId and studentUid are read when request runs, not when the task is built.
		JsonResultTask<ScoreResult> task = new JsonResultTask<ScoreResult>(getActivity(), ScoreResult.class) {
			@Override
			protected String request() throws Exception {
				ClassRoomApi api = new ClassRoomApiImpl();
				return api.loadScore(mContext, classId, examId, studentUid);
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<ScoreResult>() {
			@Override
			public void onSucess(ScoreResult result) {
				// The reply can arrive after the fragment has left its activity; the views are
				// then left alone.
				if (getActivity() == null) {
					return;
				}
				listView.stopRefresh();
				bind(result);
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				if (getActivity() == null) {
					return;
				}
				listView.stopRefresh();
				// On failure the old rows stay; the empty view appears only if no rows were ever
				// bound.
				emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
				FoxToast.showWarning(getActivity(), exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	private void bind(ScoreResult result) {
		// A non-empty studentUid in the reply means one student's scores; otherwise the reply is
		// the class list.
		studentView = !TextUtils.isEmpty(result.studentUid);
		if (studentView) {
			// Keeps the student the server picked, so a pull-to-refresh asks for the same one even
			// when studentUid started as null.
			studentUid = result.studentUid;
		}
		header.setVisibility(View.VISIBLE);
		((TextView) header.findViewById(R.id.score_exam_name)).setText(result.examName);
		((TextView) header.findViewById(R.id.score_exam_info)).setText(
				getString(R.string.score_exam_info_form, result.className, result.date));
		TextView who = (TextView) header.findViewById(R.id.score_student);
		TextView total = (TextView) header.findViewById(R.id.score_total);
		if (studentView) {
			who.setText(result.studentName);
			// An empty sum means no score yet; otherwise the text shows the total and the rank out
			// of count.
			total.setText(TextUtils.isEmpty(result.sum) ? getString(R.string.score_no_score)
					: getString(R.string.score_total_form, result.sum, result.rank, result.count));
		} else {
			// In class mode, count is the number of students and average is the class average.
			who.setText(getString(R.string.score_students_form, result.count));
			total.setText(getString(R.string.score_average_form, result.average));
		}
		// A missing list becomes empty, which clears old rows instead of keeping them.
		List<ScoreRow> rows = result.list != null ? result.list : new ArrayList<ScoreRow>();
		adapter.setList(rows);
		// Hidden even with zero rows, because the header still shows the exam.
		emptyView.setVisibility(View.GONE);
	}

	private class RowAdapter extends ArrayListAdapter<ScoreRow> {

		RowAdapter(Activity context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_exam_stds, parent, false);
			}
			ScoreRow row = getItem(position);
			TextView title = (TextView) convertView.findViewById(R.id.score_row_title);
			TextView value = (TextView) convertView.findViewById(R.id.score_row_value);
			TextView extra = (TextView) convertView.findViewById(R.id.score_row_extra);
			// Reads the fragment's current studentView, so every row is drawn in the mode of the
			// last bind.
			if (studentView) {
				title.setText(row.subjectName);
				value.setText(TextUtils.isEmpty(row.score) ? getString(R.string.score_no_score)
						: getString(R.string.score_of_form, row.score, row.fullScore));
				extra.setText(getString(R.string.score_class_form, row.classAverage, row.classMax));
			} else {
				title.setText(row.name);
				value.setText(row.sum);
				extra.setText(getString(R.string.score_rank_form, row.rank));
			}
			return convertView;
		}
	}

	/** A subject of the student's scores, or a student of the class's. */
	static class ScoreRow {
		/**
		 * A student view uses subjectName through classMax; a class view uses studentUid, name,
		 * sum and rank.
		 */
		String subjectName;
		String score;
		String fullScore;
		String classAverage;
		String classMax;
		String studentUid;
		String name;
		String sum;
		int rank;
	}

	/**
	 * The reply of loadScore. studentUid, studentName, sum and rank feed the header only in
	 * student mode, average only in class mode, and count in both.
	 */
	static class ScoreResult extends MsgResult {
		List<ScoreRow> list;
		String studentUid;
		String studentName;
		String sum;
		int rank;
		int count;
		String average;
		String examName;
		String date;
		String className;
	}
}
