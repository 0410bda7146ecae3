/*
 * Pages through the question list held by AppContext with a FragmentStatePagerAdapter, choosing a
 * matching page or a blank page per question. Answer state is shared through AppContext: pages
 * register MatchHelper and Cloze holders in its lists, and handIn reads them. clearAnswers empties
 * those lists on create and on destroy, so no holders from another exam remain. showMenu counts
 * each question's success value for ExamMenu. loadAttachFile builds a ClassFileDTO download and
 * opens the saved file once the loading window reports it finished.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.dialog.OpusFileLoadingWindow;
import cn.com.belterix.clover.manager.dto.ClassFileDTO;
import cn.com.belterix.clover.manager.dto.ExamCourseDTO;
import cn.com.belterix.clover.manager.dto.QuestionAnswerBean;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.utils.ExamMenu;
import cn.com.belterix.clover.utils.MatchHelper;
import cn.com.belterix.clover.utils.remote.RemoteJob;
import cn.com.belterix.clover.view.fragment.BaseExamFragment;
import cn.com.belterix.clover.view.fragment.MatchingFormatFragment;
import cn.com.belterix.clover.widget.BlankView;
import cn.com.belterix.clover.widget.Cloze;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;

import com.google.gson.Gson;
import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.tools.FileUtils;
import com.tools.HttpUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The exercises of a micro album, one question a page, from AppContext.getExamItems() (the opener
 * sets them). Extras: "position" the first page, "studentFlag" whether a student answers (default:
 * the user is a student). Matching questions are MatchingFormatFragment pages, the others
 * fill-in-the-blank pages. The header's "questions" opens ExamMenu to jump to a question; a student
 * hands in with the header's action: his answers (one QuestionAnswerBean a question, as JSON in the
 * result extra "answers") are returned with RESULT_OK and counted. Attached sound or files of a
 * question are downloaded (RemoteManager, model 3) and opened by loadAttachFile.
 */
public class ExamQuestionView extends FoxIocActivity {

	@ViewInject(id = R.id.exam_pager)
	private ViewPager mPager;

	@Inject
	private HttpUtils httpUtils;

	private AppContext appContext;
	private List<ExamCourseDTO> exams;
	private boolean studentFlag;
	private ExamMenu examMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exam_question_layout);
		appContext = AppContext.getInstance();
		exams = appContext.getExamItems();
		if (exams == null || exams.isEmpty()) {
			FoxToast.showWarning(this, R.string.exam_no_question, Toast.LENGTH_SHORT);
			finish();
			return;
		}
		// When the opener sets nothing, the default comes from whether the logged-in user is a
		// student.
		studentFlag = getIntent().getBooleanExtra("studentFlag", appContext.getHost().isStudent());
		// Cleared before any page is built, because pages add to these same app-wide lists.
		clearAnswers();

		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.exam_title);
		TextView menu = headerView.getOptionTv();
		menu.setVisibility(View.VISIBLE);
		menu.setText(R.string.exam_questions);
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu();
			}
		});
		// Only an answering student gets the hand-in action; others can browse and use the menu.
		if (studentFlag) {
			TextView handIn = headerView.getOperateTextView();
			handIn.setVisibility(View.VISIBLE);
			handIn.setText(R.string.exam_hand_in);
			handIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handIn();
				}
			});
		}

		mPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				if (isMatching(exams.get(position))) {
					return MatchingFormatFragment.newInstance(position, studentFlag);
				}
				return BlankFormatFragment.newInstance(position, studentFlag);
			}

			@Override
			public int getCount() {
				return exams.size();
			}
		});
		// The start page is clamped into 0..size-1: position 7 with 5 questions opens page 4, and
		// -2 opens page 0.
		mPager.setCurrentItem(Math.max(0, Math.min(exams.size() - 1, getIntent().getIntExtra("position", 0))));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared again on destroy so the app-wide lists do not keep holders tied to this screen's
		// pages.
		clearAnswers();
	}

	/**
	 * Drops the pages and answer holders of an earlier exam.
	 */
	private void clearAnswers() {
		appContext.getExamViews().clear();
		appContext.getListmatcher().clear();
		appContext.getListblank().clear();
	}

	/**
	 * A question whose type names a matching ("连线") question.
	 */
	static boolean isMatching(ExamCourseDTO exam) {
		// String.valueOf turns a null type into "null", which matches neither word. Lower-casing
		// lets "Match" or "MATCHING" count.
		String type = String.valueOf(exam.getType()).toLowerCase(Locale.ENGLISH);
		return type.contains("连线") || type.contains("match");
	}

	private void showMenu() {
		examMenu = new ExamMenu(this, mPager);
		int right = 0;
		int wrong = 0;
		int unsure = 0;
		for (ExamCourseDTO exam : exams) {
			// "1" counts as right, "2" as unsure, any other non-empty value as wrong; null or
			// empty is unanswered and not counted. For example, "1", "0", null, "2" gives right 1,
			// wrong 1, unsure 1.
			if ("1".equals(exam.getSuccess())) {
				right++;
			} else if ("2".equals(exam.getSuccess())) {
				unsure++;
			} else if (!StringUtils.isEmpty(exam.getSuccess())) {
				wrong++;
			}
		}
		// The last argument is always true for non-students, and true for a student once any
		// question has a result.
		examMenu.initstatistics(right, wrong, unsure, !studentFlag || right + wrong + unsure > 0);
		examMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mPager.setCurrentItem(position);
			}
		});
		examMenu.show();
	}

	/**
	 * Collects the student's answers of the answerable pages and returns them.
	 */
	private void handIn() {
		List<QuestionAnswerBean> answers = new ArrayList<QuestionAnswerBean>();
		// Matchers come first, then blanks. A Cloze is registered only when a blank page's view is
		// first built, so a blank question whose page was never created adds no answer.
		for (MatchHelper helper : appContext.getListmatcher()) {
			answers.add(helper.getAnswerBean());
		}
		for (Cloze cloze : appContext.getListblank()) {
			answers.add(cloze.getAnswerBean());
		}
		if (answers.isEmpty()) {
			FoxToast.showWarning(this, R.string.exam_nothing_answered, Toast.LENGTH_SHORT);
			return;
		}
		int right = 0;
		for (QuestionAnswerBean bean : answers) {
			// Only a non-null success equal to 1 counts as right. The toast shows right out of
			// answered, for example 3 of 5.
			if (bean.getSuccess() != null && bean.getSuccess() == 1) {
				right++;
			}
		}
		FoxToast.showToast(this, getString(R.string.exam_handed_in, right, answers.size()), Toast.LENGTH_SHORT);
		Intent data = new Intent();
		// Gson writes one JSON array element per holder, in the order collected.
		data.putExtra("answers", new Gson().toJson(answers));
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Downloads (once) and opens an attachment of a question: type "audio" and the other files go
	 * through RemoteManager (model 3) with a progress window; a wma sound comes from its transcoded
	 * copy.
	 */
	public void loadAttachFile(String type, String resId, String attachName, String suffix, String transPath) {
		if (StringUtils.isEmpty(resId)) {
			return;
		}
		// A wma attachment with a transcoded path is fetched as mp3 from the vfs url plus that
		// path. Otherwise the file url is built from the host and id with the given suffix, or an
		// empty suffix when it is null.
		final boolean transcoded = "wma".equalsIgnoreCase(suffix) && !StringUtils.isEmpty(transPath);
		final String fileSuffix = transcoded ? "mp3" : (suffix == null ? "" : suffix);
		final String savePath = Constants.buildFilePath();
		// The save name is built from the id: id "a1" with suffix "pdf" is saved as a1.pdf.
		final String saveName = resId + "." + fileSuffix;
		final boolean audio = "audio".equals(type);

		ClassFileDTO dto = new ClassFileDTO();
		dto.setId(resId);
		dto.setResName(attachName);
		dto.setSuffix(fileSuffix);
		dto.setUrl(transcoded ? appContext.getVfsUrl() + transPath : Constants.buildFileUrl(httpUtils.getHost(), resId));
		dto.setSavePath(savePath);
		dto.setSaveName(saveName);
		dto.setAction(RemoteJob.ACTION_DOWNLOAD);
		dto.setModelId(RemoteJob.OPUS_ID);
		dto.setUid(appContext.getHost().getId());

		OpusFileLoadingWindow window = new OpusFileLoadingWindow(this) {
			@Override
			public String getFilePath() {
				// getFilePath joins the two parts by plain concatenation, so it relies on
				// buildFilePath ending with a separator; the opening step uses new File(savePath,
				// saveName) instead.
				return savePath + saveName;
			}
		};
		window.setOnDownloadListener(new OpusFileLoadingWindow.OnLoadingListener() {
			@Override
			public void onFinished(OpusFileLoadingWindow dialog) {
				String path = new File(savePath, saveName).getAbsolutePath();
				FileUtils.openLocalFile(path, audio ? "audio/*" : null, ExamQuestionView.this);
			}

			@Override
			public void onCancled() {
			}
		});
		window.download(dto);
		window.show(mPager);
	}

	/**
	 * A fill-in-the-blank (or any non-matching) question page: the blanks are built by BlankView in
	 * the question container; an answerable page registers its Cloze for handing in.
	 */
	public static class BlankFormatFragment extends BaseExamFragment {

		/**
		 * Position and student flag travel as arguments, which the pager keeps when it drops and
		 * recreates the fragment.
		 */
		public static BlankFormatFragment newInstance(int position, boolean studentFlag) {
			BlankFormatFragment fragment = new BlankFormatFragment();
			Bundle args = new Bundle();
			args.putInt("position", position);
			args.putBoolean("studentFlag", studentFlag);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// A view already built for this position is reused. It is first removed from its old
			// parent, since a view can have only one parent. bind is skipped, so its Cloze is not
			// registered a second time.
			if (mTransientStateViewsById.get(position) != null) {
				view = mTransientStateViewsById.get(position);
				if (view.getParent() instanceof ViewGroup) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				return view;
			}
			view = inflater.inflate(R.layout.view_common_question, null);
			mTransientStateViewsById.put(position, view);
			bind();
			return view;
		}

		private void bind() {
			Resources res = getResources();
			((TextView) view.findViewById(R.id.page_index_text)).setText(getPageIndexText());
			TextView qType = (TextView) view.findViewById(R.id.question_type);
			TextView qTitle = (TextView) view.findViewById(R.id.question_title);
			TextView qAnswer = (TextView) view.findViewById(R.id.question_answer);
			TextView qStatistic = (TextView) view.findViewById(R.id.question_statistic);
			TextView qAnalysis = (TextView) view.findViewById(R.id.question_analysis);
			LinearLayout container = (LinearLayout) view.findViewById(R.id.question_container);

			String type = String.format(res.getString(R.string.que_item_type),
					String.valueOf(exam.getType()) + res.getString(R.string.que_type));
			buildImageGetter(qType, titleFilter() ? buildResultString(String.valueOf(exam.getSuccess()), type) : type);

			String title = String.valueOf(exam.getQuestionTitle());
			BlankView blankView = null;
			// A title containing underscores, with a list as its answer, becomes blank fields; any
			// other title is shown as text.
			if (title.contains("_") && exam.getAnswer() instanceof List) {
				qTitle.setVisibility(View.GONE);
				blankView = new BlankView(exam, container, getActivity(), studentFlag, getActivity());
				blankView.setDataKey(title);
				blankView.createBlanksView(editableFilter());
				// Only editable pages register the Cloze that handIn reads.
				if (editableFilter()) {
					appContext.getListblank().add(new Cloze(exam, blankView));
				}
			} else {
				buildImageGetter(qTitle, replaceTag(title));
			}

			// The answer line appears only when the filter allows it and the question was built as
			// blanks. A student's own non-empty answer follows on a new line.
			if (answerFilter() && blankView != null) {
				StringBuilder answer = new StringBuilder(res.getString(R.string.que_answer)).append(blankView.getAnswer());
				if (studentFlag && !isEmpty(stdAnswer)) {
					answer.append("<br/>").append(res.getString(R.string.exam_your_answer)).append(joinTexts(stdAnswer));
				}
				buildImageGetter(qAnswer, answer.toString());
			} else {
				qAnswer.setVisibility(View.GONE);
			}

			if (statisticFilter()) {
				// A null correct percentage or fault count is shown as 0.
				buildImageGetter(qStatistic, String.format(res.getString(R.string.tv_statistics_info),
						exam.getCorrectPercent() == null ? 0 : exam.getCorrectPercent(),
						exam.getFaultCount() == null ? 0 : exam.getFaultCount()));
			} else {
				qStatistic.setVisibility(View.GONE);
			}

			if (analysisFilter()) {
				buildImageGetter(qAnalysis, "<font color='#008800'>" + res.getString(R.string.tv_analysis_info)
						+ "</font>" + exam.getAnalysis());
			} else {
				qAnalysis.setVisibility(View.GONE);
			}
		}

		@SuppressWarnings("unchecked")
		private String joinTexts(Object answer) {
			if (!(answer instanceof List)) {
				return String.valueOf(answer);
			}
			StringBuilder sb = new StringBuilder();
			for (Object o : (List<Object>) answer) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(o instanceof Map ? String.valueOf(((Map<String, Object>) o).get("text")) : String.valueOf(o));
			}
			return sb.toString();
		}
	}
}
