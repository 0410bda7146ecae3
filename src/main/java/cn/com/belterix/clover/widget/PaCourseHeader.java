/*
 * Shows entries from a SchedulerAdapter as plain child views in a vertical container. The
 * container holds either all entries or at most three, and a click on the image switches between
 * them using its selected state. Setting an adapter registers an observer that shows three again
 * after each data change. init runs in the constructor and assigns the views that every other
 * method uses.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.belterix.clover.adapter.SchedulerAdapter;
import cn.com.belterix.clover.album.tools.UIhelper;

import com.melvirix.R;

public class PaCourseHeader extends LinearLayout {

	private SchedulerAdapter adapter;
	
	private LinearLayout container;
	private TextView emptyText;
	private ImageView image;
	private TextView text;
	private View loadFailedView;
	
	public TextView getEmptyText() {
		return emptyText;
	}

	public void setEmptyText(TextView emptyText) {
		this.emptyText = emptyText;
	}

	public void setHeaderAdapter(SchedulerAdapter adapter) {
		this.adapter = adapter;
		// The adapter must be non-null, because it is used right away.
		this.adapter.registerDataSetObserver(new Observer());
		expand(false);
	}
	
	public void updateStatus(String msg) {
		// The message changes only while there are no entries to show.
		if (adapter == null || adapter.getCount() <= 0) {
			emptyText.setText(msg);
		}
	}
	
	/**
	 * The ViewStub is gone from the tree once inflated, so later calls show the first
	 * loadFailedView again.
	 */
	public void showEmptyView() {
		// Inflation replaces the stub, so only the first call finds it and later calls show the
		// stored view again.
		ViewStub stup = (ViewStub)findViewById(R.id.view_stup);
		if (stup != null) {
			stup.inflate();
			loadFailedView = findViewById(R.id.load_failed_view);
		} else if (loadFailedView != null) {
			loadFailedView.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideEmptyView() {
		if (loadFailedView != null) {
			loadFailedView.setVisibility(View.GONE);
		}
	}
	
	public void updateStatus(int resId) {
		updateStatus(getContext().getString(resId));
	}
	
	public void expand(boolean b) {
		// With nothing to show, the toggle image is hidden and the method returns without touching
		// the container.
		if (adapter == null || adapter.getCount() == 0) {
			image.setVisibility(View.GONE);
			return;
		} else {
			image.setVisibility(View.VISIBLE);
		}
		
		if (b) {
			fillContainer(adapter.getCount());
		} else {
			// For example, five entries give three views when collapsed, and two entries give two.
			fillContainer(Math.min(3, adapter.getCount()));
		}
		
	}
	
	/**
	 * The container is rebuilt from new views each time, since no convertView is passed; limit
	 * must not exceed the adapter's count.
	 */
	private void fillContainer(int limit) {
		container.removeAllViews();
		for (int i=0; i < limit; i++) {
			container.addView(adapter.getView(i, null, container));
		}
	}
	
	public PaCourseHeader(Context context) {
		super(context);
		init();
	}

	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(getResources().getColor(R.color.view_list_bg_color));
		// AbsListView.LayoutParams is the type a list view expects of its child views.
		setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		View parent = View.inflate(getContext(), R.layout.pa_course_header, this);
		container = (LinearLayout)parent.findViewById(R.id.scheduler_container);
		emptyText = (TextView)parent.findViewById(R.id.empty_tips);
		image = (ImageView)parent.findViewById(R.id.course_footer_image);
		text = (TextView)parent.findViewById(R.id.course_footer_text);
		text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UIhelper.jumpToTableView(getContext());
			}
		});
		image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selected state stands in for the expanded flag: unselected means collapsed.
				if (!v.isSelected()) {//expand it
					v.setSelected(true);
					expand(true);
				} else {//reduced to three
					v.setSelected(false);
					expand(false);
				}
			}
		});
	}
	
	private class Observer extends DataSetObserver {

		@Override
		public void onChanged() {
			// Every data change shows at most three entries again.
			expand(false);
		}
		
	}
	
}
