/*
 * A delegating drawable. The text reserves space from the width and height fields, and once a base
 * drawable is set every draw, bounds change, alpha and colour filter go to it.
 */
package cn.com.belterix.clover.common;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Placeholder for an inline HTML image: it keeps the image URL and the size the text reserves for
 * it, and draws the real drawable once the loader has set it as the base drawable. Until then it
 * draws nothing.
 */
public class UrlDrawable extends Drawable {

	private Drawable baseDrawable;

	private String url;

	private int width;

	private int height;

	public UrlDrawable() {
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * The drawable that is really drawn; it takes this placeholder's current bounds.
	 */
	public void setBaseDrawable(Drawable baseDrawable) {
		this.baseDrawable = baseDrawable;
		if (baseDrawable != null) {
			// Copies the bounds already given to the placeholder, since the base drawable may
			// arrive after the text was laid out.
			baseDrawable.setBounds(getBounds());
		}
		// Asks the drawable's callback to redraw so the loaded picture appears.
		invalidateSelf();
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		if (baseDrawable != null) {
			baseDrawable.setBounds(bounds);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (baseDrawable != null) {
			baseDrawable.draw(canvas);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		// Taken from the width field, not from the base drawable, so the reserved size stays the
		// same when the picture arrives.
		return width;
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public void setAlpha(int alpha) {
		// Calls made before a base drawable is set are not kept.
		if (baseDrawable != null) {
			baseDrawable.setAlpha(alpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		if (baseDrawable != null) {
			baseDrawable.setColorFilter(colorFilter);
		}
	}

	@Override
	public int getOpacity() {
		return baseDrawable != null ? baseDrawable.getOpacity() : PixelFormat.TRANSPARENT;
	}
}
