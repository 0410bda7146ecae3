/*
 * Arranges its child image views in an album grid, picking column count and picture size from how
 * many children are visible. onMeasure caches the children once, counts the visible ones and
 * computes picWidth, picHeight and the total height. onLayout passes those sizes to
 * layoutPictures, which places the first picCount children row by row. A lone picture takes its
 * height from its drawable's aspect.
 */
package com.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.com.belterix.clover.album.tools.UIhelper;

import com.tools.PhoneUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 仿google+相册样式
 */
public class GoogleGallery extends RelativeLayout {

	public static final String TAG = "FoxUI-GoogleGallery";
	private List<View> pictures;
	private int picCount = 0;
	private int picWidth, picHeight, picInterval = 5, width, height, scaleH;
	private int paddingLeft, paddingRight, paddingTop, paddingBottom;
	/**
	 * Stays 0 when the context is not an Activity, which turns off the height cap for a single
	 * picture.
	 */
	private int maxHeight;
	private int picFirstRowWidth;
	private int picFirstRowHeight;
	public static final float picRate = 1.33f; // 4:3

	public GoogleGallery(Context context) {
		super(context);
		init(context, null);
	}

	public GoogleGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public GoogleGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * 初始化参数
	 */
	private void init(Context context, AttributeSet attrs) {
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.FoxUI);
		picInterval = array.getDimensionPixelSize(12, '\005');
		if (context instanceof Activity) {
			maxHeight = PhoneUtils.getWindowHeight((Activity) context) * 2 / 5;
		}
		array.recycle();
	}

	/**
	 * 刷新picture集合
	 */
	private void flushPictures() {
		pictures = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			pictures.add(getChildAt(i));
		}
	}

	/**
	 * 刷新有效图片的个数
	 */
	private void flushPicturesCount() {
		picCount = 0;
		for (int i = 0; i < pictures.size(); i++) {
			if (((View) pictures.get(i)).getVisibility() == View.VISIBLE) {
				picCount++;
			}
		}
	}

	private int calSingleImageHeight() {
		ImageView img = (ImageView) getChildAt(0);
		Drawable drawable = img.getDrawable();
		// Without a drawable or a usable width the 4:3 ratio is used, so a picWidth of 400 gives
		// 300.
		if (drawable == null || drawable.getIntrinsicWidth() <= 0) {
			return scaleH = (int) (picWidth / picRate);
		}
		int bitW = drawable.getIntrinsicWidth();
		int bitH = img.getDrawable().getIntrinsicHeight();
		// On a pad the intrinsic size is tripled before it is compared with picWidth.
		if (UIhelper.isPad(getContext())) {
			bitW = bitW * 3;
			bitH = bitH * 3;
		}
		// picWidth shrinks to the image width so a small image is not stretched, and layout uses
		// this narrower width. Example: picWidth 400 and a 200x300 image give picWidth 200 and
		// scaleH 300, cut to maxHeight if that is nonzero and smaller.
		if (bitW < picWidth) {
			picWidth = bitW;
		}
		scaleH = picWidth * bitH / bitW;
		if (maxHeight > 0 && maxHeight < scaleH) {
			scaleH = maxHeight;
		}
		return scaleH;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.RelativeLayout#onMeasure(int, int)
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The child list is cached on the first measure only, so children added afterwards are not
		// included; visibility is recounted on every pass.
		if (null == pictures) {
			flushPictures();
		}
		flushPicturesCount();
		paddingBottom = getPaddingBottom();
		paddingLeft = getPaddingLeft();
		paddingRight = getPaddingRight();
		paddingTop = getPaddingTop();
		width = getMeasuredWidth();
		if (picCount == 0) {
			picWidth = 0;
			picHeight = 0;
			height = paddingBottom + paddingTop;
		} else if (picCount < 4) {
			// 少于3张，那么宽度为控件的2/3。
			if (picCount < 3) {
				// With one or two pictures the row spans 2/3 of the width.
				picWidth = (width * 2 / 3 - (picCount - 1) * picInterval
						- paddingLeft - paddingRight)
						/ picCount;
			} else {
				// Three pictures share the full width: 900px wide, no padding and interval 5 give
				// (900 - 10) / 3 = 296 each.
				picWidth = (width - (2 * picInterval) - paddingLeft
						- paddingRight)
						/ 3;
			}
			if (picCount > 1) {
				picHeight = picWidth;
			} else {// 单图模式
				picHeight = calSingleImageHeight();
			}
			height = picHeight + paddingBottom + paddingTop;
			// 如果是4张图片，每张图为控件宽度的1/2
		} else if (picCount < 5) {
			// Four pictures form a 2x2 grid at 4:3: a width of 900 gives (900 - 5) / 2 = 447 wide
			// and 336 high, for a total height of 677 plus padding.
			picWidth = (width - picInterval - paddingLeft - paddingRight) / 2;
			picHeight = (int) (picWidth / picRate);
			height = picHeight * 2 + picInterval + paddingBottom + paddingTop;
		} else {
			picWidth = (width - (2 * picInterval) - paddingLeft - paddingRight) / 3;
			// Five or six pictures are square and seven or more use 4:3, all three to a row.
			if (picCount > 6) {
				picHeight = (int) (picWidth / picRate);
			} else {
				picHeight = picWidth;
			}
			picFirstRowWidth = picWidth;
			picFirstRowHeight = picHeight;
			// Row count is (picCount - 3) / 3 plus 2 when a remainder exists, else plus 1: 5 or 6
			// pictures give 2 rows, while 7 and 9 give 3; each row adds one interval.
			height = (((picCount - 3) / 3) + (((picCount % 3) > 0) ? 2 : 1))
					* (picInterval + picHeight)
					+ paddingBottom + paddingTop;
		}
		setMeasuredDimension(widthMeasureSpec, height);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.RelativeLayout#onLayout(boolean, int,
	 * int, int, int)
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		layoutPictures(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	/**
	 * 布局图片
	 */
	private void layoutPictures(int padLeft, int padTop, int padRight,
			int padBottom) {
		// 少于4张布局
		if (picCount < 4) {
			for (int i = 0; i < picCount; i++) {
				View pictureView = pictures.get(i);
				// With at most three pictures i / 3 is 0, so all of them sit in one row.
				int left = padLeft + (picWidth + picInterval) * (i % 3);
				int top = padTop + (picHeight + picInterval) * (i / 3);
				int right = left + picWidth;
				int bottom = top + picHeight;
				pictureView.layout(left, top, right, bottom);
			}
		} else {
			if (picCount < 5) {
				for (int i = 0; i < picCount; i++) { // 先布前4个图片
					View pictureView = pictures.get(i);
					int left = padLeft + (picWidth + picInterval) * (i % 2);
					int top = padTop + (picHeight + picInterval) * (i / 2);
					int right = left + picWidth;
					int bottom = top + picHeight;
					pictureView.layout(left, top, right, bottom);
				}
			} else {
				for (int i = 0; i < picCount; i++) {
					View pictureView = pictures.get(i);
					int left = padLeft + (picWidth + picInterval) * (i % 3);
					int top = padTop + (picHeight + picInterval) * (i / 3);
					int right = left + picWidth;
					int bottom = top + picHeight;
					pictureView.layout(left, top, right, bottom);
				}
			}
		}
	}

	/**
	 * 获得imageview的宽度和高度
	 * 
	 * @param index
	 * @return int[0] width, int[1] height
	 */
	public int[] getPictureWidthAndHeight(int index) {
		// Sizes reflect the latest measure pass and are 0 before the first one.
		int[] wh = new int[2];
		if (picCount < 5) {
			wh[0] = picWidth;
			wh[1] = picHeight;
		} else {
			// For five or more pictures, indices 0 and 1 report the first-row size set in
			// onMeasure.
			if (index < 2) {
				wh[0] = picFirstRowWidth;
				wh[1] = picFirstRowHeight;
			} else {
				wh[0] = picWidth;
				wh[1] = picHeight;
			}
		}
		return wh;
	}

}
