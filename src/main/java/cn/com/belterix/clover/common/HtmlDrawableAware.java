package cn.com.belterix.clover.common;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;

import com.nostra13.universalimageloader.core.imageaware.ViewAware;
import com.melvirix.R;

import java.lang.ref.WeakReference;

/**
 * Image-loader target that draws a downloaded image into a placeholder UrlDrawable embedded in a
 * TextView. The drawable is held weakly, reports its size to the loader, and receives the result.
 */
public class HtmlDrawableAware extends ViewAware {
	
	/**
	 * Threshold in pixels. An image whose larger side is at most this value is drawn at twice its
	 * intrinsic size.
	 */
	protected static final int LIMIT_SIZE = AppContext.getInstance().getResources().getDimensionPixelSize(R.dimen.html_image_default_size);
	protected final WeakReference<UrlDrawable> drawableRef;

	public HtmlDrawableAware(UrlDrawable imageDrawable, TextView imageView) {
		super(imageView, false);
		drawableRef = new WeakReference<UrlDrawable>(imageDrawable);
	}

	@Override
	public int getWidth() {
		return drawableRef.get() != null?drawableRef.get().getWidth():super.getWidth();
	}

	@Override
	public int getHeight() {
		return drawableRef.get() != null?drawableRef.get().getHeight():super.getHeight();
	}

	@Override
	public int getId() {
		// The drawable's hash becomes the target id, so each placeholder counts as its own target
		// even when several share one TextView.
		return drawableRef.get() != null? drawableRef.get().hashCode():super.hashCode();
	}

	@Override
	protected void setImageDrawableInto(Drawable drawable, View view) {
		UrlDrawable holder = drawableRef.get();
		// If the placeholder has been collected, the image is dropped.
		if(holder != null) {
			holder.setBaseDrawable(drawable);
			int w = drawable.getIntrinsicWidth();
			int h = drawable.getIntrinsicHeight();
			// Example with a limit of 100: an 80x60 image gets bounds 160x120, while a 300x200
			// image takes the placeholder's current width and height.
			if(Math.max(w, h) <= LIMIT_SIZE){
				w *= 2;
				h *= 2;
			}else{
				w = holder.getWidth();
				h = holder.getHeight();
			}
			holder.setBounds(0, 0, w, h);
			// Redraws the TextView so the new bounds and image show.
			view.invalidate();
		}
	}

	@Override
	protected void setImageBitmapInto(Bitmap bitmap, View view) {
		// Wraps the bitmap so it follows the same sizing path as setImageDrawableInto.
		BitmapDrawable drawable = new BitmapDrawable(bitmap);
		UrlDrawable holder = drawableRef.get();
		if(holder != null) {
			holder.setBaseDrawable(drawable);
			int w = drawable.getIntrinsicWidth();
			int h = drawable.getIntrinsicHeight();
			if(Math.max(w, h) <= LIMIT_SIZE){
				w *= 2;
				h *= 2;
			}else{
				w = holder.getWidth();
				h = holder.getHeight();
			}
			holder.setBounds(0, 0, w, h);
			view.invalidate();
		}
	}
}
