/*
 * Pairs a question with the BlankView that collects its blanks; getAnswerBean asks the view each
 * time, so the answer reflects the view's state at the moment of the call.
 */
package cn.com.belterix.clover.widget;

import cn.com.belterix.clover.manager.dto.ExamCourseDTO;
import cn.com.belterix.clover.manager.dto.QuestionAnswerBean;

/**
 * A fill-in-the-blank question being answered: the question and the BlankView that holds the
 * student's blanks. The exam screen keeps one per answerable blank page (AppContext.getListblank())
 * and collects the answers from them when the student hands in.
 */
public class Cloze {

	private ExamCourseDTO exam;
	private BlankView blankView;

	public Cloze(ExamCourseDTO exam, BlankView blankView) {
		this.exam = exam;
		this.blankView = blankView;
	}

	public QuestionAnswerBean getAnswerBean() {
		// No answer is cached here; every call goes back to the view.
		return blankView.getAnswerBean();
	}
}
