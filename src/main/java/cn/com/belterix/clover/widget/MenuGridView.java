/*
 * Separates touches that land on a child cell from touches on empty grid space. Which kind a
 * gesture is gets decided once, at ACTION_DOWN, and touchOnChild keeps that answer for the rest of
 * the gesture. Child touches go through normal GridView dispatch; empty-space gestures bypass it
 * and are reported to OnSpaceClickListener.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

public class MenuGridView extends GridView {

	private OnSpaceClickListener listener;
	/**
	 * Reused for every hit test, so no object is allocated per event.
	 */
	private Rect tempRect = new Rect();
	private boolean touchOnChild;
	
	public MenuGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSpaceClickListener(OnSpaceClickListener listener) {
		this.listener = listener;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean dispatchTouchEvent;
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		int count = getChildCount();
		// x and y are in this view's coordinates, the same space as the children's hit rectangles.
		// A down at a point no child covers marks the whole gesture as empty space.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			touchOnChild = false;
			for (int i=0; i < count; i++) {
				View childView = getChildAt(i);
				childView.getHitRect(tempRect);
				if (tempRect.contains(x, y)) {
					touchOnChild = true;
					break;
				}
			}
		}
		if (touchOnChild) {
			dispatchTouchEvent = super.dispatchTouchEvent(ev);
			return dispatchTouchEvent;
		}
		// With no listener a touch on empty space is reported as not handled; the listener runs
		// once, on release.
		if (ev.getActionMasked() != MotionEvent.ACTION_UP) {
			return listener != null;
		}
		// The listener's own return value becomes the result of the release event.
		dispatchTouchEvent = listener != null && listener.onSpaceClick();
		return dispatchTouchEvent;
	}
	
	public interface OnSpaceClickListener {
		boolean onSpaceClick();
	}
}
