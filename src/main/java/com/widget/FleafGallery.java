/*
 * Lays out the visible children ahead of the last one in a single horizontal row spaced by
 * mInterval, sizes the view to fit them, and slides the last child, used as a cursor, under
 * whichever item is tapped. onMeasure collects the row into vSons and derives the total width, the
 * cursor width and the step one. onLayout places the children and attaches click handlers, which
 * notify the listener and, when the slot changes, post a translate animation built by
 * getCursorAnimation.
 */
package com.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class FleafGallery extends RelativeLayout {

	private List<View> vSons;
	private int mElementCount = 0;
	private int mWidth;
	private int mInterval = 10;
	private int selectedIndex = 0;
	/**
	 * Pixel step between slots: the first child's width plus mInterval; every cursor offset is a
	 * multiple of it.
	 */
	private int one;
	private int zero = 0;
	private Animation anim;
	private int currIndex = 0;
	private View vCursor;

	private OnItemSelectdListener onItemSelectdListener;

	public FleafGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getCurrIndex() {
		return currIndex;
	}

	/**
	 * Posting defers the animation start to a later pass of the UI thread queue instead of
	 * starting it inside the click callback.
	 */
	private Runnable cursorRunnable = new Runnable() {
		public void run() {
			playAnimation();
		}
	};

	private void playAnimation() {
		vCursor.startAnimation(anim);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// vSons is filled only once, and it leaves out the last child (the cursor) and any child
		// hidden at that first pass.
		if (vSons == null) {
			vSons = new ArrayList<View>();
			for (int i = 0; i < getChildCount() - 1; i++) {
				if (getChildAt(i).getVisibility() == View.VISIBLE) {
					vSons.add(getChildAt(i));
				}
			}
		}
		mElementCount = 0;
		for (View view : vSons) {
			if (view.getVisibility() == View.VISIBLE) {
				mElementCount++;
			}
		}

		mWidth = 0;
		for (int i = 0; i < mElementCount; i++) {
			View child = vSons.get(i);
			mWidth += child.getMeasuredWidth() + mInterval;
		}
		// Each child adds its width plus one interval, so the trailing interval is removed: three
		// 100px children with interval 10 give 320 plus padding.
		mWidth = mWidth - mInterval + getPaddingLeft() + getPaddingRight();
		getLayoutParams().width = mWidth;

		// The last child is the cursor
		vCursor = getChildAt(getChildCount() - 1);
		// Needs at least one row child; a 100px first child with interval 10 makes the cursor
		// 100px wide and one 110.
		View firstView = vSons.get(0);
		LayoutParams params2 = (LayoutParams) vCursor.getLayoutParams();
		params2.width = firstView.getMeasuredWidth();
		one = params2.width + mInterval;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		for (int i = 0; i < mElementCount; i++) {
			View child = vSons.get(i);
			if (i == 0) {
				child.layout(getPaddingLeft(), getPaddingTop(),
						child.getMeasuredWidth() + getPaddingLeft(),
						child.getMeasuredHeight() + getPaddingTop());
			} else {
				View prevView = vSons.get(i - 1);
				child.layout(
						prevView.getRight() + mInterval,
						getPaddingTop(),
						prevView.getRight() + mInterval
								+ child.getMeasuredWidth(),
						child.getMeasuredHeight() + getPaddingTop());
			}
		}

		for (int i = 0; i < mElementCount; i++) {
			final View child = vSons.get(i);
			// Handlers are reattached on each layout; a repeated tap still notifies the listener
			// but builds no animation.
			child.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					selectedIndex = vSons.indexOf(child);
					if (onItemSelectdListener != null) {
						onItemSelectdListener.onItemSelected(selectedIndex);
					}
					if (currIndex != selectedIndex) {
						anim = getCursorAnimation(selectedIndex);
						post(cursorRunnable);
					}
				}
			});
		}
	}

	/**
	 * Builds a cursor slide from currIndex to the chosen index in multiples of one and updates
	 * currIndex. Targets 0 to 2 from sources 0 to 3 use the cases below; any other pair slides
	 * directly from the current offset to the chosen one.
	 */
	private Animation getCursorAnimation(int selectedIndex) {
		LogUtils.d("selectedIndex " + selectedIndex);
		LogUtils.d("currIndex " + currIndex);
		Animation animation = null;
		int two = one * 2;
		int three = one * 3;
		switch (selectedIndex) {
		case 0:
			if (currIndex == 1) {
				animation = new TranslateAnimation(one, 0, 0, 0);
			} else if (currIndex == 2) {
				animation = new TranslateAnimation(two, 0, 0, 0);
			} else if (currIndex == 3) {
				animation = new TranslateAnimation(three, 0, 0, 0);
			}
			break;
		case 1:
			if (currIndex == 0) {
				animation = new TranslateAnimation(zero, one, 0, 0);
			} else if (currIndex == 2) {
				animation = new TranslateAnimation(two, one, 0, 0);
			} else if (currIndex == 3) {
				animation = new TranslateAnimation(three, one, 0, 0);
			}
			break;
		case 2:
			if (currIndex == 0) {
				animation = new TranslateAnimation(zero, two, 0, 0);
			} else if (currIndex == 1) {
				animation = new TranslateAnimation(one, two, 0, 0);
			} else if (currIndex == 3) {
				animation = new TranslateAnimation(three, two, 0, 0);
			}
			break;
		default:
			break;
		}
		if (animation == null) {
			// With one = 110, moving from slot 1 to slot 4 lands here and slides from 110 to 440;
			// fill-after holds the cursor at the end offset, which is relative to its laid-out
			// spot.
			animation = new TranslateAnimation(one * currIndex, one * selectedIndex, 0, 0);
		}
		currIndex = selectedIndex;
		animation.setFillAfter(true);
		animation.setDuration(150);
		return animation;
	}

	public void setOnItemSelectdListener(
			OnItemSelectdListener onItemSelectdListener) {
		this.onItemSelectdListener = onItemSelectdListener;
	}

	public static interface OnItemSelectdListener {
		public void onItemSelected(int position);
	}
}
