/*
 * A FlowLayout with only the one- and two-argument constructors, so it wraps its children into
 * rows exactly as FlowLayout does; no constructor takes a default style.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The line of a fill-in-the-blank question: the text pieces and blanks BlankView adds follow each
 * other and wrap onto the next line when the width is used up.
 */
public class LineBreakLayout extends FlowLayout {

	public LineBreakLayout(Context context) {
		super(context);
	}

	public LineBreakLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
