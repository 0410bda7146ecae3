/*
 * The constructor builds the item list once from the app's role and school settings. The grid
 * adapter and the item-click handler both read that same list, so a grid position always indexes
 * the bean it shows. The content is a full-window frame with the grid at its top: clicks on the
 * frame dismiss the menu, while taps on cells go to the grid's item listener. Because the list is
 * fixed at construction, a later change of role or notice setting shows only in a newly created
 * window.
 */
package com.widget.path;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.tools.UIhelper;

import com.melvirix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The publish menu opened by the "+" of the main header: a grid of actions over a dimmed
 * background, filling the window below the header (the caller sets the height). Tapping an
 * action closes the menu and reports it to the OnMenuClickListener, except the scan, which starts
 * the QR scanner for Main.onActivityResult; tapping the background only closes it.
 *
 * The school notice is offered only when the school has notices; class notice, homework and
 * micro-lesson only to teachers.
 */
public class PathMenuWindow extends PopupWindow {

	/**
	 * With all nine entries this gives three full rows; the five entries every user gets fill two
	 * rows, the second one short.
	 */
	private static final int COLUMNS = 3;

	public enum MenuAction {
		SCHOOL_NOTICE, EASSY, EMOTION, CLASS_NOTICE, HOMEWORK, WEIKE, CALL, ADD, SCAN
	}

	public interface OnMenuClickListener {
		void onMenuClick(PathMenuBean menuItem);
	}

	/** One entry of the menu. */
	public static class PathMenuBean {
		private final MenuAction action;
		private final int iconResId;
		private final int textResId;

		public PathMenuBean(MenuAction action, int iconResId, int textResId) {
			this.action = action;
			this.iconResId = iconResId;
			this.textResId = textResId;
		}

		public MenuAction getAction() {
			return action;
		}

		public int getIconResId() {
			return iconResId;
		}

		public int getTextResId() {
			return textResId;
		}
	}

	/**
	 * Supplies resources and views, and is the activity the scanner is started from.
	 */
	private final Activity activity;
	/**
	 * Only its root view is used, to give showAtLocation a window to attach to.
	 */
	private final View anchor;
	private final List<PathMenuBean> items = new ArrayList<PathMenuBean>();
	/**
	 * May stay null; then picking any entry other than the scan only closes the menu.
	 */
	private OnMenuClickListener onMenuClickListener;

	public PathMenuWindow(Activity activity, View anchor) {
		super(activity);
		this.activity = activity;
		this.anchor = anchor;
		// Items must exist before buildContent, because its adapter reads them.
		buildItems();
		setContentView(buildContent());
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// Focusable so the popup receives key input such as Back; outside-touchable so touches
		// beyond its bounds are delivered to it.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void setOnMenuClickListener(OnMenuClickListener listener) {
		this.onMenuClickListener = listener;
	}

	/** Shows the menu at the bottom of the anchor's window. */
	public void show() {
		// Uses Gravity.BOTTOM with zero offsets; with the MATCH_PARENT height from the
		// constructor, the popup spans the anchor's whole window unless a caller changes the
		// height first.
		showAtLocation(anchor.getRootView(), Gravity.BOTTOM, 0, 0);
	}

	private void buildItems() {
		AppContext app = AppContext.getInstance();
		// The role is compared exactly with "teacher"; any other role, or null, gets the shorter
		// menu.
		boolean teacher = "teacher".equals(app.getHostRole());
		// The order of the adds is the grid's order. For example, a teacher at a school without
		// notices gets essay, mood, class notice, homework, weike, call, add-friend and scan:
		// eight cells, with two in the last row.
		if (app.getSettingManager().isHaveSchoolNotice()) {
			items.add(new PathMenuBean(MenuAction.SCHOOL_NOTICE,
					R.drawable.ic_menu_school_notifacation, R.string.path_menu_school_notice));
		}
		items.add(new PathMenuBean(MenuAction.EASSY, R.drawable.ic_menu_eassy,
				R.string.path_menu_essay));
		items.add(new PathMenuBean(MenuAction.EMOTION, R.drawable.ic_menu_emotion,
				R.string.path_menu_mood));
		if (teacher) {
			items.add(new PathMenuBean(MenuAction.CLASS_NOTICE, R.drawable.ic_menu_class_notifacation,
					R.string.path_menu_class_notice));
			items.add(new PathMenuBean(MenuAction.HOMEWORK, R.drawable.ic_menu_homework,
					R.string.path_menu_homework));
			items.add(new PathMenuBean(MenuAction.WEIKE, R.drawable.ic_menu_weike,
					R.string.path_menu_weike));
		}
		items.add(new PathMenuBean(MenuAction.CALL, R.drawable.ic_menu_call,
				R.string.path_menu_call));
		items.add(new PathMenuBean(MenuAction.ADD, R.drawable.ic_menu_add_friend,
				R.string.path_menu_add_friend));
		items.add(new PathMenuBean(MenuAction.SCAN, R.drawable.icon_menu_note_camera, R.string.qr_code_scan));
	}

	private View buildContent() {
		float density = activity.getResources().getDisplayMetrics().density;
		// 12 dp converted to pixels and truncated, e.g. 36 px at density 3.0; used for both the
		// grid padding and the row spacing.
		int padding = (int) (12 * density);

		FrameLayout root = new FrameLayout(activity);
		// Semi-transparent black that dims the screen around the grid.
		root.setBackgroundColor(0x99000000);
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps on the dimmed area below the grid reach this listener.
				dismiss();
			}
		});

		GridView grid = new GridView(activity);
		grid.setNumColumns(COLUMNS);
		grid.setBackgroundColor(Color.WHITE);
		grid.setPadding(padding, padding, padding, padding);
		grid.setVerticalSpacing(padding);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setAdapter(new MenuAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismissed first, so the popup is gone before the scanner or the listener's next
				// screen starts.
				dismiss();
				if (items.get(position).getAction() == MenuAction.SCAN) {
					// The scan is handled here and never reaches the listener, even when one is
					// set.
					UIhelper.StartActionForScanQR(activity);
				} else if (onMenuClickListener != null) {
					onMenuClickListener.onMenuClick(items.get(position));
				}
			}
		});
		// Top-aligned with WRAP_CONTENT height, so the grid takes only the height of its rows and
		// the rest of the frame stays a dismiss area.
		root.addView(grid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		return root;
	}

	private class MenuAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every recycled cell was built below, so the cast holds, and child 0 is always the
			// icon and child 1 the label.
			LinearLayout cell = (LinearLayout) convertView;
			if (cell == null) {
				cell = new LinearLayout(activity);
				cell.setOrientation(LinearLayout.VERTICAL);
				cell.setGravity(Gravity.CENTER_HORIZONTAL);
				// The icon is square, with this dimension on both sides.
				int iconSize = activity.getResources().getDimensionPixelSize(R.dimen.pop_menu_ic_size);
				ImageView icon = new ImageView(activity);
				icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
				cell.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
				TextView label = new TextView(activity);
				label.setTextColor(Color.DKGRAY);
				label.setGravity(Gravity.CENTER);
				cell.addView(label, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			PathMenuBean bean = items.get(position);
			((ImageView) cell.getChildAt(0)).setImageResource(bean.getIconResId());
			((TextView) cell.getChildAt(1)).setText(bean.getTextResId());
			return cell;
		}
	}
}
