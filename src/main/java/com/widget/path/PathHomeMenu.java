/*
 * ImageView subclass with no added behaviour, offering the code constructor and the
 * layout-inflation constructor.
 */
package com.widget.path;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The centre button of the path menu, which the child menus (PathSonMenu) fan out from.
 */
public class PathHomeMenu extends ImageView {

	public PathHomeMenu(Context context) {
		super(context);
	}

	public PathHomeMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
