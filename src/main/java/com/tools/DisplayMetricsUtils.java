/*
 * Converts pixels to dp by dividing by the display density and rounding; e.g. 15px at density 2.0
 * gives 7.5 + 0.5, cast to 8.
 */
package com.tools;

import android.content.Context;

/**
 * Conversions between pixels and density-independent pixels.
 */
public class DisplayMetricsUtils {

	/** Pixels to dp, rounded. */
	public static int px2dip(Context context, float pxValue) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / density + 0.5f);
	}
}
