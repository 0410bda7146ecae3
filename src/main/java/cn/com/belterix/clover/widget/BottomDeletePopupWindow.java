/*
 * Builds a full-width pop-up that slides up from the bottom and sends both of its row clicks to
 * the owning activity, which is cast to a click listener. show() anchors it at the bottom of the
 * given parent view, and hide() dismisses it; each checks the showing state first.
 */
package cn.com.belterix.clover.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.melvirix.R;

/**
 * Bottom sheet of a friend's profile with "delete friend" and "cancel". The rows report to the
 * activity, which must implement View.OnClickListener (ids ll_delete_friend and ll_cancel).
 */
public class BottomDeletePopupWindow extends PopupWindow {

	private Activity activity;
	private View parent;

	public BottomDeletePopupWindow(Activity activity, View parent) {
		this.activity = activity;
		this.parent = parent;
		View v = LayoutInflater.from(activity).inflate(R.layout.bottom_popuwindow, null);
		// The cast throws ClassCastException here, at construction, if the activity does not
		// implement View.OnClickListener.
		View.OnClickListener listener = (View.OnClickListener) activity;
		v.findViewById(R.id.ll_delete_friend).setOnClickListener(listener);
		v.findViewById(R.id.ll_cancel).setOnClickListener(listener);
		setContentView(v);
		// Together with outside-touchable and focusable, a background drawable lets a touch
		// outside the window or the back key close it.
		setBackgroundDrawable(new ColorDrawable());
		setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		setOutsideTouchable(true);
		setFocusable(true);
		setAnimationStyle(R.style.PpopupGroupSettingStyle);
	}

	public void show() {
		// Never shows twice, and never over an activity that is finishing, whose window is going
		// away.
		if (!isShowing() && !activity.isFinishing()) {
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		}
	}

	public void hide() {
		if (isShowing()) {
			dismiss();
		}
	}
}
