/*
 * Holds the state and display rules shared by question pages. onCreate reads the arguments, then
 * takes the question at that position, and its stored student answer, from AppContext's exam list
 * for subclasses to use. Every filter method derives from whether the page is editable or viewed
 * by a teacher. The helpers build HTML strings for results and question text.
 */
package cn.com.belterix.clover.view.fragment;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.dto.ExamCourseDTO;
import cn.com.belterix.clover.utils.HtmlImageUtils;

import com.ioc.view.FoxIocFragment;
import com.melvirix.R;

import java.util.Collection;
import java.util.Map;

/**
 * Base of the question pages of the exam screen (ExamQuestionView). A page shows the question at
 * argument "position" of AppContext.getExamItems(); argument "studentFlag" is true when a student
 * looks at it. A student who has not answered yet answers (editable); otherwise the page shows the
 * result, the right answer, the analysis and, for teachers, the statistics. Built page views are
 * kept in AppContext.getExamViews() by position, so the answer a student is giving survives the
 * page leaving the pager.
 */
public class BaseExamFragment extends FoxIocFragment {

	private static final String GREEN = "#2E9B4F";
	private static final String RED = "#E53935";
	private static final String GREY = "#9E9E9E";

	protected AppContext appContext;
	protected View view;
	/**
	 * Set in onCreate to the array returned by AppContext.getExamViews().
	 */
	protected SparseArray<View> mTransientStateViewsById;
	protected int position;
	protected boolean studentFlag;
	protected Object stdAnswer;
	protected ExamCourseDTO exam;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = AppContext.getInstance();
		Bundle args = getArguments();
		// Without arguments, position stays 0 and studentFlag stays false, which means the first
		// question in teacher view.
		if (args != null) {
			position = args.getInt("position");
			studentFlag = args.getBoolean("studentFlag");
		}
		mTransientStateViewsById = appContext.getExamViews();
		// The exam list must already hold a question at this position, or get throws.
		exam = appContext.getExamItems().get(position);
		stdAnswer = exam.getStdAnswer();
	}

	/**
	 * "3/10" for the third of ten questions.
	 */
	protected String getPageIndexText() {
		return getString(R.string.format_page_index, position + 1, appContext.getExamItems().size());
	}

	/**
	 * Whether the type line carries the result mark.
	 */
	protected boolean titleFilter() {
		return !editableFilter();
	}

	/**
	 * Whether the page takes an answer: a student who has not answered it.
	 */
	protected boolean editableFilter() {
		// For example, a student whose answer is "[]" gets an editable page, while a teacher never
		// does.
		return studentFlag && isEmpty(stdAnswer);
	}

	/**
	 * Whether the right answer is shown.
	 */
	protected boolean answerFilter() {
		return !editableFilter();
	}

	/**
	 * Whether the class statistics (correct rate, wrong answers) are shown: to teachers.
	 */
	protected boolean statisticFilter() {
		return !studentFlag;
	}

	/**
	 * Whether the analysis is shown: once answered, when there is one.
	 */
	protected boolean analysisFilter() {
		return !editableFilter() && !isEmpty(exam.getAnalysis());
	}

	/**
	 * True for null, "", "null", an empty list or map.
	 */
	protected boolean isEmpty(Object answer) {
		if (answer == null) {
			return true;
		}
		if (answer instanceof Collection) {
			return ((Collection<?>) answer).isEmpty();
		}
		if (answer instanceof Map) {
			return ((Map<?, ?>) answer).isEmpty();
		}
		// Anything else is judged by its trimmed toString, so the strings "null" and "[]" count as
		// empty, while 0 does not.
		String s = answer.toString().trim();
		return s.length() == 0 || "null".equals(s) || "[]".equals(s);
	}

	/**
	 * Shows HTML (with pictures) in the text view.
	 */
	protected void buildImageGetter(TextView textView, String source) {
		HtmlImageUtils.setHtmlText(textView, source == null ? "" : source);
	}

	/**
	 * The type line followed by the result: right (success "1"), not marked yet ("2"), wrong
	 * (anything else).
	 */
	protected String buildResultString(String success, String type) {
		String color;
		int text;
		// The constants are compared on the left, so a null success falls through to wrong.
		if ("1".equals(success)) {
			color = GREEN;
			text = R.string.exam_result_right;
		} else if ("2".equals(success)) {
			color = GREY;
			text = R.string.exam_result_unmarked;
		} else {
			color = RED;
			text = R.string.exam_result_wrong;
		}
		// For example, ("1", "Choice") gives "Choice <font color='…'>" followed by the
		// right-answer text and "</font>".
		return type + " <font color='" + color + "'>" + getString(text) + "</font>";
	}

	/**
	 * Question text as HTML: line breaks kept, runs of underscores shown as one blank line.
	 */
	protected String replaceTag(String tag) {
		if (tag == null) {
			return "";
		}
		// Six underscores become four. "\r\n" is replaced before "\n", so a CRLF yields a single
		// "<br/>" instead of "\r<br/>".
		return tag.replaceAll("_{2,}", "____").replace("\r\n", "<br/>").replace("\n", "<br/>");
	}

}
