/*
 * Builds the show or hide animation for one PathSonMenu as a translation between the home menu and
 * the item's own position, combined with an alpha change. The constructor picks the shrink or
 * enlarge branch by direction, and each branch derives its offset from the item's side flags and
 * distances. The item's visibility and clickability change as soon as the animation is built, not
 * when it plays.
 */
package com.widget.path.anim;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

import com.widget.path.PathHomeMenu;
import com.widget.path.PathSonMenu;

public class ZoomAnimation  extends AnimationSet {
	public Direction direction;
	private long duration;
	public enum Direction {
		HIDE, SHOW
	};

	public ZoomAnimation(Direction direction, long duration,
			PathSonMenu pathSonMenu, PathHomeMenu pathHomeMenu) {
		// Passing true makes the child animations share the set's interpolator.
		super(true);
		this.direction = direction;
		switch (direction) {
		case HIDE:
			addShrinkAnimation(pathSonMenu, pathHomeMenu);
			break;
		case SHOW:
			addEnlargeAnimation(pathSonMenu, pathHomeMenu);
			break;
		}
		this.duration = duration;
		// The branch methods call setDuration while the field is still zero; this call applies the
		// real duration.
		setDuration(duration);

	}

	/**
	 * 缩小消失
	 */
	protected void addShrinkAnimation(PathSonMenu pathSonMenu,
			PathHomeMenu pathHomeMenu) {
		int toXDelta = 0;
		int toYDelta = 0;
		// Deltas are absolute pixels. An item left of and above the home menu, with distances 120
		// and 80, ends 120 right and 80 down, which is the home menu.
		if (pathSonMenu.isLeftOfHomeMenu()) {
			toXDelta = pathSonMenu.getxLengthToHomeMenu();
		} else {
			toXDelta = -pathSonMenu.getxLengthToHomeMenu();
		}
		if (pathSonMenu.isAboveOfHomeMenu()) {
			toYDelta = pathSonMenu.getyLengthToHomeMenu();
		} else {
			toYDelta = -pathSonMenu.getyLengthToHomeMenu();
		}
		Animation translateAnimation = new TranslateAnimation(0, toXDelta, 0,
				toYDelta);
		addAnimation(translateAnimation);

		Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		addAnimation(alphaAnimation);
		setDuration(duration);
		setInterpolator(new DecelerateInterpolator(2f));
		setFillAfter(true);
		pathSonMenu.setVisibility(View.GONE);
		pathSonMenu.setClickable(false);
	}

	/**
	 * 放大出现
	 */
	protected void addEnlargeAnimation(PathSonMenu pathSonMenu,
			PathHomeMenu pathHomeMenu) {
		int fromXDelta = 0;
		int fromYDelta = 0;
		if (pathSonMenu.isLeftOfHomeMenu()) {
			fromXDelta = pathSonMenu.getxLengthToHomeMenu();
		} else {
			fromXDelta = -pathSonMenu.getxLengthToHomeMenu();
		}
		if (pathSonMenu.isAboveOfHomeMenu()) {
			fromYDelta = pathSonMenu.getyLengthToHomeMenu();
		} else {
			fromYDelta = -pathSonMenu.getyLengthToHomeMenu();
		}
		Animation translateAnimation = new TranslateAnimation(fromXDelta, 0,
				fromYDelta, 0);
		addAnimation(translateAnimation);

		// Opacity starts at 0.99, so the item stays almost fully opaque while it slides out from
		// the home menu.
		Animation alphaAnimation = new AlphaAnimation(0.99f, 1.0f);
		addAnimation(alphaAnimation);

		setDuration(duration);
		setInterpolator(new DecelerateInterpolator(2f));
		// This replaces the decelerate interpolator set just above, so the enlarge motion
		// overshoots its resting position.
		setInterpolator(new OvershootInterpolator(4f));
		setFillAfter(true);
		pathSonMenu.setVisibility(View.VISIBLE);
		pathSonMenu.setClickable(true);
	}
}
