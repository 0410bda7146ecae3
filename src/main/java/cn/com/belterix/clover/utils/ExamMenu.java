/*
 * A popup menu listing every exam question as a numbered cell in a grid. When statistics are on,
 * each cell is coloured by its result, and tapping a cell passes its position to the listener and
 * closes the menu. container and statisticsTv are set in getView, so show, dismiss and
 * initstatistics need getView to have run first. The menu slides up when shown. dismiss only
 * starts the slide-down, and the popup closes when that animation ends.
 */
package cn.com.belterix.clover.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ArrayListAdapter;
import cn.com.belterix.clover.manager.dto.ExamCourseDTO;

import com.melvirix.R;

import java.util.List;

/**
 * 考试系统：考点切换菜单
 */
public class ExamMenu extends PopupWindowHelper{
	GridView mGrid;
	ExamMenuAdapter mAdapter;
	
	View container;
	TextView statisticsTv;
	
	Animation animHide;
	Animation animShow;
	
	private OnItemClickListener mItemClickListener;
	
	/**
	 * Set by initstatistics and read by the adapter: when false, every cell stays grey.
	 */
	boolean show;
	
	public ExamMenu(Context context, View parent) {
		super(context, parent);
	}

	@Override
	public View getView() {
		View contentView = View.inflate(mContext, R.layout.menu_exam, null);
		OnClickListener dismissAction = new OnClickListener() {
			@Override 
			public void onClick(View v) {
				dismiss();
			}
		};
		container = contentView.findViewById(R.id.container);
		// Tapping the background, the back button or the statistics text all close the menu
		// through the animated dismiss.
		container.setOnClickListener(dismissAction);
		contentView.findViewById(R.id.back).setOnClickListener(dismissAction);
		List<ExamCourseDTO> datas = AppContext.getInstance().getExamItems();
		statisticsTv = (TextView) contentView.findViewById(R.id.statistics);
		statisticsTv.setOnClickListener(dismissAction);
		mGrid = (GridView) contentView.findViewById(R.id.menu_grid);
		mAdapter = new ExamMenuAdapter((Activity) mContext);
		mGrid.setAdapter(mAdapter);
		// The grid uses the same AppContext exam list whose size initstatistics takes as the
		// total.
		mAdapter.setList(datas);
		return contentView;
	}
	
	private Animation getDismissAnim() {
		if (animHide == null) {
			// Moves from 0 to a full own height down in Y, so the content slides out below.
			animHide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
			animHide.setAnimationListener(new AnimationListener() {

				@Override public void onAnimationStart(Animation animation) {}

				@Override public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The popup is closed only after the slide ends; closing it at once would cut
					// the animation off.
					popupWindow.dismiss();
				}
			});
			animHide.setDuration(300);
		}
		return animHide;
	}
	
	private Animation getShowAnim() {
		if (animShow == null) {
			// Starts one own height below and moves to 0, sliding the content up into place.
			animShow = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
			animShow.setDuration(300);
		}
		return animShow;
	}

	public void initstatistics( int right, int wrong,  int unSure,  boolean show) {
		this.show = show;
		if (show) {		
			int sum = AppContext.getInstance().getExamItems().size();
			// With 10 questions, 4 right, 3 wrong and 1 unsure, noAnswer is 2. The text then gets
			// right 4, wrong 3, answered 8 and unanswered 2.
			int noAnswer = sum - right - wrong - unSure;
			statisticsTv.setText(Html.fromHtml(mContext.getString(R.string.exam_statistics,right, wrong, sum-noAnswer, noAnswer)));
			
		} else {
			// Once hidden, nothing in this class makes the text visible again.
			statisticsTv.setVisibility(View.GONE);
		}
	}
	
	boolean isEmpty(String source) {
		return "".equals(source) || "null".equals(source);
	}

	public void refreshData() {
		// Redraws the cells, for example after show or the items' results have changed.
		mAdapter.notifyDataSetChanged();
	}
	/**
	 * 设置 考试系统：考点切换菜单 子项菜单单击事件
	 * @param l OnItemClickListener
	 */
	public void setOnItemClickListener(OnItemClickListener l) {
		mItemClickListener = l;
	}
	
	
	private class ExamMenuAdapter extends ArrayListAdapter<ExamCourseDTO> {
		
		public ExamMenuAdapter(Activity context) {
			super(context);
		}
		
		@Override
		public View getView(final int position, View convert, ViewGroup parent) {
			ViewHolder holder;
			if (convert==null) {
				holder = new ViewHolder();
				convert = LayoutInflater.from(mContext).inflate(R.layout.item_menu_exam, null);
				holder.tv = (TextView) convert.findViewById(R.id.select_exam);
				convert.setTag(holder);
			}else {
				holder = (ViewHolder) convert.getTag();
			}
			// Cells are numbered from 1.
			holder.tv.setText(position+1+"");
			ExamCourseDTO exam = mList.get(position);
			// Result code 1 is green. 2 is grey, turning blue when a standard answer is present.
			// Any other number is red. An empty result, or statistics off, gives grey.
			if (!TextUtils.isEmpty(exam.getSuccess()) && show) {
				int r = Integer.parseInt(exam.getSuccess());
				if (r==1) {
					holder.tv.setBackgroundColor(Color.GREEN);
				}else if(r==2){
					holder.tv.setBackgroundColor(Color.LTGRAY);
					if(!TextUtils.isEmpty(exam.getStdAnswer().toString())){
						holder.tv.setBackgroundColor(Color.BLUE);
					}
				}else {
					holder.tv.setBackgroundColor(Color.RED);
				}
			}else {
				holder.tv.setBackgroundColor(Color.LTGRAY);
			}
			
			holder.tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no listener set, taps do nothing and the menu stays open.
					if(mItemClickListener != null) {
						mItemClickListener.onItemClick(mGrid, null, position, v.getId());
						ExamMenu.this.dismiss();
					}
				}
			});
			return convert;
		}
	}
	
	static class ViewHolder {
		TextView tv;
	}

	@Override
	public void show() {
		// Shown across the parent at offset 0,0, then the content slides up.
		popupWindow.showAtLocation(parent, Gravity.FILL_VERTICAL, 0, 0);
		container.startAnimation(getShowAnim());
	}

	@Override
	public void dismiss() {
		container.startAnimation(getDismissAnim());
	}
}
