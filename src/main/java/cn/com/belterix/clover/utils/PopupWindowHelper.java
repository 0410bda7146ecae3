/*
 * Subclasses supply the content through getView, and the base builds the PopupWindow immediately,
 * so show and dismiss work as soon as construction ends. mContext and parent are assigned before
 * the window is made so that getView can use them. Any state the subclass sets itself is still
 * null or zero at that point.
 */
package cn.com.belterix.clover.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Base of the app's pop-ups. The constructor asks the subclass for its content through getView()
 * and wraps it in a full-size, focusable PopupWindow; subclasses decide where show() places it.
 * getView() runs inside this constructor, before the subclass's own field initialisers.
 */
public abstract class PopupWindowHelper {

	protected Context mContext;

	/**
	 * The view the pop-up is shown over or anchored to.
	 */
	protected View parent;

	protected PopupWindow popupWindow;

	public PopupWindowHelper(Context context, View parent) {
		this.mContext = context;
		this.parent = parent;
		// The final true makes the window focusable, so it receives key events such as back.
		popupWindow = new PopupWindow(getView(), ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		// A background is needed for the back key and outside touches to close the window.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(true);
	}

	/**
	 * Builds the content of the pop-up; called once, from the constructor.
	 */
	public abstract View getView();

	public void show() {
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

	public void dismiss() {
		// The check makes it harmless to call dismiss on a window that is not showing.
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
}
