/*
 * Measures and places children in rows: each visible child joins the current row until its
 * margin-inclusive width would overrun the available width, and then a new row starts below.
 * onMeasure and onLayout each run the same wrapping pass, so their row breaks must stay in step,
 * and layoutLine positions one row at a time. Children marked GONE take no space. The
 * layout-params overrides make every child carry MarginLayoutParams, which both passes cast to.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children out left to right and starts a new line when the next child no longer fits
 * the width; the children of a line are centred vertically on it. Children margins are honoured.
 */
public class FlowLayout extends ViewGroup {

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// With no width limit, all children stay on one line.
		int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: widthSize - getPaddingLeft() - getPaddingRight();

		int lineWidth = 0;
		int lineHeight = 0;
		int width = 0;
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// Each child is measured against the full parent spec with nothing counted as used, so
			// its size never depends on how full its row is.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// The lineWidth > 0 check puts a child wider than the space on a row of its own
			// instead of opening an empty row before it; e.g. with max 300, a row at 200 wraps
			// before a child of 150, but a 400-wide child on an empty row stays there.
			if (lineWidth > 0 && lineWidth + childWidth > maxLineWidth) {
				width = Math.max(width, lineWidth);
				height += lineHeight;
				lineWidth = 0;
				lineHeight = 0;
			}
			lineWidth += childWidth;
			lineHeight = Math.max(lineHeight, childHeight);
		}
		// Closes the last row, which the loop leaves open; e.g. rows 250 and 180 wide with padding
		// 10 on each side give width 270.
		width = Math.max(width, lineWidth) + getPaddingLeft() + getPaddingRight();
		height += lineHeight + getPaddingTop() + getPaddingBottom();
		height = Math.max(height, getSuggestedMinimumHeight());

		// EXACTLY takes the given size, AT_MOST clamps the content size to it, and UNSPECIFIED
		// uses the content size as is.
		setMeasuredDimension(widthMode == MeasureSpec.EXACTLY ? widthSize : Math.min(width, widthMode == MeasureSpec.AT_MOST ? widthSize : width),
				heightMode == MeasureSpec.EXACTLY ? heightSize : Math.min(height, heightMode == MeasureSpec.AT_MOST ? heightSize : height));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Rows break against the width actually assigned to this view, using the same rule as
		// onMeasure.
		int maxLineWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		List<View> line = new ArrayList<View>();
		int lineWidth = 0;
		int lineHeight = 0;
		int top = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			if (lineWidth > 0 && lineWidth + childWidth > maxLineWidth) {
				layoutLine(line, top, lineHeight);
				top += lineHeight;
				line.clear();
				lineWidth = 0;
				lineHeight = 0;
			}
			line.add(child);
			lineWidth += childWidth;
			lineHeight = Math.max(lineHeight, childHeight);
		}
		// Places the final row, which is empty when every child is GONE.
		layoutLine(line, top, lineHeight);
	}

	private void layoutLine(List<View> line, int top, int lineHeight) {
		int left = getPaddingLeft();
		for (View child : line) {
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			int childLeft = left + lp.leftMargin;
			// Centres by the margin-inclusive height: in a row 60 tall, a child 40 tall with top
			// margin 4 and bottom margin 6 (50 in all) sits at top + 5 + 4.
			int childTop = top + (lineHeight - childHeight) / 2 + lp.topMargin;
			child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
					childTop + child.getMeasuredHeight());
			left += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
		}
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p)
				: new MarginLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		// Returning false for plain params makes the framework convert them through
		// generateLayoutParams(LayoutParams), so the MarginLayoutParams casts in measuring and
		// layout hold.
		return p instanceof MarginLayoutParams;
	}
}
