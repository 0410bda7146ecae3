/*
 * Shows one homework and lets a student answer it. loadHomework fetches
 * services/lexin/homework/{uid}/view/{id} in a BaseTask, parses it with Gson into HomeworkView and
 * hands it to bindHomework. bindHomework fills the text, builds an AttachLinearView for each
 * attachment group, and fills either the student's own answers or every answer, depending on the
 * host's role. Files for a new answer collect in answerFiles from FileExp, and submit sends them
 * with the text through ClassRoomApi.uploadHomework, then reloads the homework so the new answer
 * shows. The one LoadingWindow is shared by loading, submitting and attachment downloads, and
 * attachViews keeps the players that onDestroy has to stop.
 */
package cn.com.belterix.clover.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.ClassRoomApi;
import cn.com.belterix.clover.album.api.ClassRoomApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.JsonResultTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.manager.dto.ExamCourseDTO;
import cn.com.belterix.clover.manager.homeworkdto.HomeWorkAttachDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.view.ExamQuestionView;
import cn.com.belterix.clover.view.FileExp;
import cn.com.belterix.clover.widget.AttachLinearView;
import cn.com.belterix.clover.widget.FoxToast;

import com.elrazo.multiselectalbum.LoadingWindow;
import com.google.gson.Gson;
import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocFragment;
import com.tools.FileUtils;
import com.tools.HttpUtils;
import com.utils.DateUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * One homework: its text and attachments, then for a student his answer (the one handed in, and a
 * box to write a new one with files, handed in through ClassRoomApi.uploadHomework; a new answer
 * replaces the old one), for the teacher who gave it the answers handed in. Arguments: the
 * homework id under Constants.KEY_COURSE_HOMEWORK_ID (the host passes its intent extras).
 */
public class HomeWorkStdSubmitFragment extends FoxIocFragment {

	/**
	 * Told the homework's name once it is loaded (null before).
	 */
	public interface OnTitleChangedListener {
		void onTitleChanged(String title);
	}

	/** Request code of the file picker (FileExp). */
	private static final int REQUEST_SELECT_FILE = Constants.REQUEST_TYPE_SELECT_FILE;
	/** Request code of the exercises (ExamQuestionView). */
	private static final int REQUEST_EXAM = 9;
	/** At most this many files go with one answer. */
	private static final int MAX_FILES = 9;

	@ViewInject(id = R.id.hw_title)
	private TextView titleText;
	@ViewInject(id = R.id.hw_info)
	private TextView infoText;
	@ViewInject(id = R.id.hw_content)
	private TextView contentText;
	@ViewInject(id = R.id.hw_attach_layout)
	private LinearLayout attachLayout;
	@ViewInject(id = R.id.hw_exercises)
	private Button exercisesButton;
	@ViewInject(id = R.id.hw_student_box)
	private View studentBox;
	@ViewInject(id = R.id.hw_my_answer)
	private LinearLayout myAnswerLayout;
	@ViewInject(id = R.id.hw_answer_input)
	private EditText answerInput;
	@ViewInject(id = R.id.hw_answer_files)
	private LinearLayout answerFilesLayout;
	@ViewInject(id = R.id.hw_answer_attach)
	private Button attachButton;
	@ViewInject(id = R.id.hw_answer_submit)
	private Button submitButton;
	@ViewInject(id = R.id.hw_teacher_box)
	private View teacherBox;
	@ViewInject(id = R.id.hw_answers_label)
	private TextView answersLabel;
	@ViewInject(id = R.id.hw_answers_container)
	private LinearLayout answersContainer;

	@Inject
	private HttpUtils httpUtils;

	private AppContext appContext;
	private String homeworkId;
	/**
	 * Null until the first load succeeds; the exercises button reads its questions.
	 */
	private HomeworkView current;
	/** The files chosen for the next answer, by absolute path. */
	private ArrayList<String> answerFiles = new ArrayList<String>();
	/**
	 * Created on first use, anchored at root; one window for loading, submitting and attachment
	 * downloads.
	 */
	private LoadingWindow loading;
	private View root;
	/**
	 * Given to every AttachLinearView, so their loading messages all reach this fragment.
	 */
	private AttachHandler attachHandler = new AttachHandler(this);
	/**
	 * Every attachment group shown, so onDestroy can stop them; cleared on each new bind.
	 */
	private List<AttachLinearView> attachViews = new ArrayList<AttachLinearView>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = AppContext.getInstance();
		Bundle args = getArguments();
		if (args != null) {
			// Without arguments homeworkId stays null and loadHomework only shows a warning.
			homeworkId = args.getString(Constants.KEY_COURSE_HOMEWORK_ID);
		}
	}

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.homework_std_submit_layout, null);
		Bundle args = getArguments();
		// The title passed in is shown until the load replaces it with the homework's own name.
		if (args != null && args.getString(Constants.KEY_TITLE) != null) {
			titleText.setText(args.getString(Constants.KEY_TITLE));
		}
		boolean student = appContext.getHost().isStudent();
		// Only the student box is set here; the teacher box is shown by bindHomework for anyone
		// who is not a student.
		studentBox.setVisibility(student ? View.VISIBLE : View.GONE);
		attachButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectFiles();
			}
		});
		exercisesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The questions go over through AppContext, not the intent; they come from the
				// last successful load.
				appContext.setExamItems(current.homework.questions);
				startActivityForResult(new Intent(getActivity(), ExamQuestionView.class), REQUEST_EXAM);
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		loadHomework();
		return root;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops downloads and audio of every attachment view, then drops pending handler messages,
		// so no loading window is shown after destroy.
		for (AttachLinearView v : attachViews) {
			v.interrupt(false);
			v.stopAudio();
		}
		attachHandler.removeCallbacksAndMessages(null);
	}

	// ---- loading ------------------------------------------------------------------------------

	private void loadHomework() {
		// With no id nothing is requested and the screen stays empty.
		if (StringUtils.isEmpty(homeworkId)) {
			FoxToast.showWarning(getActivity(), R.string.homework_not_found, Toast.LENGTH_SHORT);
			return;
		}
		showLoading();
		BaseTask<Void, HomeworkView> task = new BaseTask<Void, HomeworkView>(getActivity()) {
			@Override
			protected HomeworkView doInBackground(Void... params) {
				try {
					// For example, uid "42" and homework "7" give host +
					// "services/lexin/homework/42/view/7".
					String url = httpUtils.getHost() + "services/lexin/homework/"
							+ appContext.getHost().getId() + "/view/" + homeworkId;
					HomeworkView result = new Gson().fromJson(httpUtils.httpGetForString(mContext, url),
							HomeworkView.class);
					// A reply counts only when it parsed, reports success and carries a homework;
					// otherwise its message, or null when nothing parsed, goes to onFailed.
					if (result != null && result.isSuccess() && result.homework != null) {
						return result;
					}
					publishProgress(new AlbumConnectException(result == null ? null : result.getMsg()));
				} catch (Exception e) {
					publishProgress(new AlbumConnectException(e.getMessage()));
				}
				return null;
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<HomeworkView>() {
			@Override
			public void onSucess(HomeworkView result) {
				// The loading window is dismissed even when the fragment has gone, since it was
				// shown before the task ran.
				hideLoading();
				if (getActivity() != null) {
					current = result;
					bindHomework(result);
				}
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				hideLoading();
				if (getActivity() != null) {
					FoxToast.showWarning(getActivity(), exception.getMessage(), Toast.LENGTH_SHORT);
				}
			}
		});
		task.execute();
	}

	private void bindHomework(HomeworkView view) {
		Homework hw = view.homework;
		// With no subject only the name shows; otherwise both go into homework_title_form.
		titleText.setText(TextUtils.isEmpty(hw.subjectName) ? hw.name
				: getString(R.string.homework_title_form, hw.subjectName, hw.name));
		// dateline is in seconds, and being a long it multiplies without overflow: 1500000000
		// becomes 1500000000000 ms.
		String date = DateUtils.getDateToStr(hw.dateline * 1000);
		// The deadline string is shown only when the server sent one.
		infoText.setText(TextUtils.isEmpty(hw.deadline) ? getString(R.string.homework_from_form, hw.title, date)
				: getString(R.string.homework_from_deadline_form, hw.title, date, hw.deadline));
		contentText.setText(hw.content);
		attachViews.clear();
		showAttachments(hw.resList, attachLayout);
		exercisesButton.setVisibility(hw.questions == null || hw.questions.isEmpty() ? View.GONE : View.VISIBLE);

		if (getActivity() instanceof OnTitleChangedListener) {
			((OnTitleChangedListener) getActivity()).onTitleChanged(hw.name);
		}

		// A missing answer list is treated as no answers.
		List<Answer> answers = view.list != null ? view.list : new ArrayList<Answer>();
		if (appContext.getHost().isStudent()) {
			myAnswerLayout.removeAllViews();
			String me = appContext.getHost().getId();
			for (Answer a : answers) {
				// me.equals keeps a null uid on an answer from throwing; only the student's own
				// answers are listed.
				if (me.equals(a.uid)) {
					myAnswerLayout.addView(buildAnswerView(a, false));
				}
			}
			// Once one of his answers is listed, the button reads as handing in again.
			submitButton.setText(myAnswerLayout.getChildCount() > 0 ? R.string.homework_submit_again
					: R.string.homework_submit);
		} else {
			// The teacher who gave it sees every answer; a parent sees his children's answers.
			teacherBox.setVisibility(View.VISIBLE);
			// Counts every answer returned, whoever sent it.
			answersLabel.setText(getString(R.string.homework_answer_count, answers.size()));
			answersContainer.removeAllViews();
			for (Answer a : answers) {
				answersContainer.addView(buildAnswerView(a, true));
			}
		}
	}

	private View buildAnswerView(Answer answer, boolean showName) {
		// answersContainer is given only for layout parameters; the caller adds the view to its
		// own layout.
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_hw_work_answer_layout, answersContainer, false);
		TextView name = (TextView) v.findViewById(R.id.answer_name);
		name.setText(showName ? answer.name : getString(R.string.homework_my_answer));
		((TextView) v.findViewById(R.id.answer_date)).setText(answer.createTime);
		TextView content = (TextView) v.findViewById(R.id.answer_content);
		content.setText(answer.content);
		content.setVisibility(TextUtils.isEmpty(answer.content) ? View.GONE : View.VISIBLE);
		TextView score = (TextView) v.findViewById(R.id.answer_score);
		// Only corrected == 1 shows the score, with an empty remark when none was sent.
		if (answer.corrected == 1) {
			score.setVisibility(View.VISIBLE);
			score.setText(getString(R.string.homework_score_form, answer.score,
					answer.remark == null ? "" : answer.remark));
		} else {
			score.setVisibility(View.GONE);
		}
		showAttachments(answer.files, (LinearLayout) v.findViewById(R.id.answer_files));
		return v;
	}

	private void showAttachments(ArrayList<HomeWorkAttachDTO> attachs, LinearLayout layout) {
		// A null or empty list hides the layout and builds no AttachLinearView.
		if (attachs == null || attachs.isEmpty()) {
			layout.setVisibility(View.GONE);
			return;
		}
		layout.setVisibility(View.VISIBLE);
		AttachLinearView attachView = new AttachLinearView(getActivity(), attachHandler, attachs, layout);
		attachView.setActivity(getActivity());
		attachView.setExpandSupport(false);
		attachView.create(httpUtils, getResources().getDimensionPixelSize(R.dimen.icon_size_medium));
		attachViews.add(attachView);
	}

	// ---- answering ----------------------------------------------------------------------------

	private void selectFiles() {
		// At MAX_FILES the picker is not opened; "count" tells it how many are already chosen.
		if (answerFiles.size() >= MAX_FILES) {
			FoxToast.showWarning(getActivity(), R.string.class_picture_nine_files, Toast.LENGTH_SHORT);
			return;
		}
		Intent intent = new Intent(getActivity(), FileExp.class);
		intent.putExtra("count", answerFiles.size());
		startActivityForResult(intent, REQUEST_SELECT_FILE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The exercises' answer text replaces whatever was typed and is submitted at once,
		// together with any chosen files.
		if (requestCode == REQUEST_EXAM && resultCode == Activity.RESULT_OK) {
			// the exercises' answers are handed in as the answer
			answerInput.setText(data.getStringExtra("answers"));
			submit();
		}
		if (requestCode == REQUEST_SELECT_FILE && resultCode == Activity.RESULT_OK && data != null) {
			ArrayList<String> files = data.getStringArrayListExtra(FileExp.KEY_FILES);
			if (files != null) {
				for (String path : files) {
					// Duplicates are skipped and the cap holds: with 7 chosen and 4 new paths
					// returned, only the first 2 are added.
					if (!answerFiles.contains(path) && answerFiles.size() < MAX_FILES) {
						answerFiles.add(path);
					}
				}
				showAnswerFiles();
			}
		}
	}

	private void showAnswerFiles() {
		// The rows are rebuilt from answerFiles on every change.
		answerFilesLayout.removeAllViews();
		for (final String path : answerFiles) {
			View row = LayoutInflater.from(getActivity()).inflate(R.layout.item_file_exp, answerFilesLayout, false);
			File file = new File(path);
			((TextView) row.findViewById(R.id.file_exp_name)).setText(file.getName());
			((TextView) row.findViewById(R.id.file_exp_info)).setText(FileUtils.formatFileSize(file.length()));
			((ImageView) row.findViewById(R.id.file_exp_icon)).setImageBitmap(
					UIhelper.getFileBm(getActivity(), FileUtils.getExt(path)));
			View remove = row.findViewById(R.id.file_exp_check);
			// The check mark is hidden; a tap on the row removes that file instead.
			remove.setVisibility(View.GONE);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					answerFiles.remove(path);
					showAnswerFiles();
				}
			});
			answerFilesLayout.addView(row);
		}
		answerFilesLayout.setVisibility(answerFiles.isEmpty() ? View.GONE : View.VISIBLE);
	}

	private void submit() {
		final String content = answerInput.getText().toString().trim();
		// An answer needs text or at least one file; spaces alone count as no text.
		if (content.length() == 0 && answerFiles.isEmpty()) {
			FoxToast.showWarning(getActivity(), R.string.homework_answer_empty, Toast.LENGTH_SHORT);
			return;
		}
		final LinkedHashMap<String, File> files = new LinkedHashMap<String, File>();
		final LinkedList<String> names = new LinkedList<String>();
		// Paths no longer on disk are skipped, and names gets the file names in the same order as
		// the LinkedHashMap's entries.
		for (String path : answerFiles) {
			File f = new File(path);
			if (f.exists()) {
				files.put(path, f);
				names.add(f.getName());
			}
		}
		// Disabled so a second tap can't send the answer twice; both outcomes enable it again, but
		// only while the fragment is attached.
		submitButton.setEnabled(false);
		showLoading();
		JsonResultTask<MsgResult> task = new JsonResultTask<MsgResult>(getActivity(), MsgResult.class) {
			@Override
			protected String request() throws Exception {
				ClassRoomApi api = new ClassRoomApiImpl();
				// A fresh UUID goes with every submit.
				return api.uploadHomework(mContext, homeworkId, content, files, names, StringUtils.getUUID());
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<MsgResult>() {
			@Override
			public void onSucess(MsgResult result) {
				hideLoading();
				if (getActivity() == null) {
					return;
				}
				submitButton.setEnabled(true);
				FoxToast.showToast(getActivity(), R.string.homework_submit_success, Toast.LENGTH_SHORT);
				// Text and files are cleared before the reload, so the new answer appears only in
				// the list of answers handed in.
				answerInput.setText("");
				answerFiles.clear();
				showAnswerFiles();
				loadHomework();
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				hideLoading();
				if (getActivity() != null) {
					submitButton.setEnabled(true);
					FoxToast.showWarning(getActivity(), exception.getMessage(), Toast.LENGTH_SHORT);
				}
			}
		});
		task.execute();
	}

	private void showLoading() {
		if (loading == null) {
			loading = new LoadingWindow(getActivity(), root);
		}
		loading.show();
	}

	private void hideLoading() {
		if (loading != null) {
			loading.dismiss();
		}
	}

	/**
	 * Shows the loading bar while a tapped attachment downloads.
	 */
	private static class AttachHandler extends Handler {
		/**
		 * A weak reference, so queued messages don't keep a destroyed fragment alive.
		 */
		WeakReference<HomeWorkStdSubmitFragment> ref;

		AttachHandler(HomeWorkStdSubmitFragment fragment) {
			ref = new WeakReference<HomeWorkStdSubmitFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			HomeWorkStdSubmitFragment f = ref.get();
			if (f == null || f.getActivity() == null) {
				return;
			}
			// Any other message kind is ignored.
			if (msg.what == AttachLinearView.ATTACH_LOADING) {
				f.showLoading();
			} else if (msg.what == AttachLinearView.ATTACH_LOADING_SUCCESS) {
				f.hideLoading();
			}
		}
	}

	// ---- server shapes (homework/{uid}/view/{id}) ----------------------------------------------

	static class Homework {
		String id;
		/** the teacher's name */
		String title;
		String name;
		String content;
		/**
		 * Seconds since the epoch; bindHomework multiplies by 1000.
		 */
		long dateline;
		String deadline;
		String subjectName;
		ArrayList<HomeWorkAttachDTO> resList;
		List<ExamCourseDTO> questions;
	}

	static class Answer {
		String id;
		String uid;
		String name;
		String content;
		ArrayList<HomeWorkAttachDTO> files;
		/**
		 * 1 means marked; only then are score and remark shown.
		 */
		int corrected;
		String score;
		String remark;
		String createTime;
	}

	/**
	 * Extends MsgResult for isSuccess and getMsg; list holds the answers handed in.
	 */
	static class HomeworkView extends MsgResult {
		Homework homework;
		List<Answer> list;
	}
}
