/*
 * Builds a menu item as a RelativeLayout holding a label TextView pinned to the bottom and an
 * ImageView laid out above it, both configured from unprefixed XML attributes in the constructor.
 * The item also stores where it sits relative to the home menu: two direction flags and two pixel
 * distances. Callers set these through chainable setters, and ZoomAnimation reads them to compute
 * its translation. The label is hidden while an animation runs and shown again through the two
 * animation callbacks.
 */
package com.widget.path;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvirix.R;

public class PathSonMenu extends RelativeLayout {
	private TextView iconText;
	private ImageView iconImage;
	private boolean isAboveOfHomeMenu;
	private boolean isLeftOfHomeMenu;
	/**
	 * Horizontal and vertical distances to the home menu; the two flags above decide the sign each
	 * gets in ZoomAnimation.
	 */
	private int xLengthToHomeMenu;
	private int yLengthToHomeMenu;
	private int resourceText = -1;
	private int resourceImage = -1;
	private int background = -1;
	private int textid = -1;
	private int textsize = -1;
	private int imgid = -1;

	public PathSonMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Attributes are looked up with a null namespace, so they must be written without a prefix in
	 * XML. A missing or non-resource attribute yields 0, which each check below treats as absent.
	 */
	private void init(Context context, AttributeSet attrs) {
		resourceText = attrs.getAttributeResourceValue(null, "Text", 0);
		resourceImage = attrs.getAttributeResourceValue(null, "Image", 0);
		textid = attrs.getAttributeResourceValue(null, "TextID", 0);
		textsize = attrs.getAttributeResourceValue(null, "TextSize", 0);
		imgid = attrs.getAttributeResourceValue(null, "ImageID", 0);
		// The text view is created and added before the image because the image's ABOVE rule
		// anchors to textid.
		initTextView();
		addView(iconText);
		initImageView();
		addView(iconImage);
		if (resourceText > 0) {
			String text = context.getResources().getString(resourceText);
			iconText.setText(text);
		}
		resourceImage = attrs.getAttributeResourceValue(null, "Image", 0);
		if (resourceImage > 0)
			iconImage.setImageResource(resourceImage);
		background = attrs.getAttributeResourceValue(null, "Background", 0);
		if (background > 0) {
			setBackgroundResource(background);
		}
	}

	private void initImageView() {
		iconImage = new ImageView(getContext());
		int padding = 3;
		iconImage.setPadding(padding, padding, padding, padding);
		iconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iconImage.setAdjustViewBounds(true);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Places the image above the label using the id read from TextID; initTextView gives the
		// label that same id.
		layoutParams.addRule(RelativeLayout.ABOVE, textid);
		iconImage.setLayoutParams(layoutParams);
		if (imgid > 0) {
			iconImage.setId(imgid);
		}
	}

	public void setImageResource(int resid) {
		if (null != iconImage) {
			iconImage.setImageResource(resid);
		}
	}

	public void SetText(int resid) {
		if (null != iconText) {
			iconText.setText(resid);
		}
	}

	private void initTextView() {
		iconText = new TextView(getContext());
		iconText.setTextColor(Color.BLACK);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Margins here are raw pixels, so this leaves 20 px below the label.
		layoutParams.bottomMargin = 20;
		iconText.setTextColor(Color.BLACK);
		// TextSize is read as a resource id, not as a dimension. A positive value is therefore
		// resolved as a dimension resource and applied to setTextSize in pixels.
		if (textsize > 0) {
			iconText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
					.getDimensionPixelSize(textsize));
		} else {
			// Without a TextSize resource, the label falls back to the font_h4 dimension.
			iconText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
					.getDimensionPixelSize(R.dimen.font_h4));
		}
		iconText.setLayoutParams(layoutParams);
		iconText.setId(textid);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public boolean isLeftOfHomeMenu() {
		return isLeftOfHomeMenu;
	}

	/**
	 * Setters return this so placement can be set in one chain, e.g.
	 * setLeftOfHomeMenu(true).setxLengthToHomeMenu(120).
	 */
	public PathSonMenu setLeftOfHomeMenu(boolean isLeftOfHomeMenu) {
		this.isLeftOfHomeMenu = isLeftOfHomeMenu;
		return this;
	}

	public boolean isAboveOfHomeMenu() {
		return isAboveOfHomeMenu;
	}

	public PathSonMenu setAboveOfHomeMenu(boolean isAboveOfHomeMenu) {
		this.isAboveOfHomeMenu = isAboveOfHomeMenu;
		return this;
	}

	public int getxLengthToHomeMenu() {
		return xLengthToHomeMenu;
	}

	public PathSonMenu setxLengthToHomeMenu(int xLengthToHomeMenu) {
		this.xLengthToHomeMenu = xLengthToHomeMenu;
		return this;
	}

	public int getyLengthToHomeMenu() {
		return yLengthToHomeMenu;
	}

	public PathSonMenu setyLengthToHomeMenu(int yLengthToHomeMenu) {
		this.yLengthToHomeMenu = yLengthToHomeMenu;
		return this;
	}

	/**
	 * The class does not implement AnimationListener, so these run only when a caller forwards its
	 * animation events to them.
	 */
	public void onAnimationStart(Animation animation) {
		iconText.setVisibility(View.INVISIBLE);
	}

	public void onAnimationEnd(Animation animation) {
		iconText.setVisibility(View.VISIBLE);
	}
}
