/*
 * ImageView subclass that adds no behaviour; its constructors pass straight to ImageView, and the
 * attribute-taking ones are the ones layout inflation calls.
 */
package com.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Icon button of the header bar (back, plus, settings); an ImageView that layouts declare by
 * class name.
 */
public class RotateImageView extends ImageView {

	public RotateImageView(Context context) {
		super(context);
	}

	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RotateImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
