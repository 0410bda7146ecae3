/*
 * Turns up to nine child views of this LinearLayout into page-indicator dots. initPoints shows the
 * first dots and focuses one, and changeSelectedPoint moves the focus afterwards. The layout must
 * supply at least as many children as the positions used.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.melvirix.R;

/**
 * 类描述：大小点 <br>
 */
public class IndexPoints extends LinearLayout {

	public IndexPoints(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	/**
	 * 初始化点
	 * 
	 * @param size
	 */
	public void initPoints(int size, int curPosition) {
	    // More than nine pages are capped at nine. A single page returns before any dot is shown,
	    // and children beyond size keep their current visibility.
	    if(size > 9){
	        size = 9;
        }
		if (size == 1) {
			return;
		}
		
		for (int i = 0; i < size && i < 9; i++) {
			View v = getChildAt(i);
			v.setVisibility(View.VISIBLE);
			if (i == curPosition) {
				v.setBackgroundResource(R.drawable.dot_focused);
			} else {
				v.setBackgroundResource(R.drawable.dot_normal);
			}
		}
	}

	public void changeSelectedPoint(int oldPosition, int newPosition) {
		// Positions of nine or more are ignored, because no dot exists for them.
		if(newPosition < 9 && oldPosition < 9){
			getChildAt(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			getChildAt(newPosition).setBackgroundResource(R.drawable.dot_focused);
		}
	}

}
