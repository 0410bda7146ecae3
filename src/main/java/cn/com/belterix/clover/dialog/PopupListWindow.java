/*
 * Builds the popup content in code: a clickable FrameLayout that closes the window, holding a
 * ListView whose height wraps its rows, so a touch on the frame's free area below the list
 * dismisses it. The window is focusable and outside-touchable with a transparent background, so
 * outside taps and the back key close it as well. setWindowAlpha changes the activity window
 * directly, and nothing here restores it on dismiss, so the activity stays dimmed until a caller
 * passes 1.
 */
package cn.com.belterix.clover.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.melvirix.R;

/**
 * A PopupWindow holding one list. A tap outside the list (also on the window's own free area when
 * setFixHeight makes it taller than the list) closes it. setWindowAlpha dims the activity behind,
 * so the context must be an Activity for that call.
 */
public class PopupListWindow extends PopupWindow {

	private Context mContext;
	private ListView mListView;

	public PopupListWindow(Context context) {
		super(context);
		mContext = context;

		FrameLayout content = new FrameLayout(context);
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		mListView = new ListView(context);
		// Only the list gets a white background; the frame has none, so the free area around the
		// list stays see-through.
		mListView.setBackgroundColor(context.getResources().getColor(R.color.white));
		mListView.setCacheColorHint(Color.TRANSPARENT);
		mListView.setDivider(new ColorDrawable(context.getResources().getColor(R.color.hr)));
		// setDividerHeight takes pixels, so the divider is one pixel thick on every screen
		// density.
		mListView.setDividerHeight(1);
		content.addView(mListView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(content);

		// With wrap-content width and height the window fits the list, unless setFixHeight later
		// replaces the height.
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// A background is needed for outside touches and the back key to close the window.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void setAdapter(ListAdapter adapter) {
		mListView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mListView.setOnItemClickListener(listener);
	}

	public void setSelector(int resId) {
		mListView.setSelector(resId);
	}

	/**
	 * Gives the window a fixed height; the list keeps its own height inside it and the rest of the
	 * window is the free area that closes it.
	 */
	public void setFixHeight(int height) {
		setHeight(height);
	}

	/**
	 * Dims (alpha below 1) or restores (1) the activity behind the window.
	 */
	public void setWindowAlpha(float alpha) {
		// With a context that is not an Activity the call does nothing.
		if (mContext instanceof Activity) {
			WindowManager.LayoutParams lp = ((Activity) mContext).getWindow().getAttributes();
			lp.alpha = alpha;
			((Activity) mContext).getWindow().setAttributes(lp);
		}
	}
}
