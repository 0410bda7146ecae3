/*
 * Turns HTML into spanned text whose img tags become drawables, taken from the app's resources
 * when the src names one. In setImgTextView any other src gets a transparent placeholder at
 * emotion size; the image loader later swaps in the bitmap and resets the text so the span is laid
 * out again. shownHtml records the HTML last given to each view, and a finished load applies only
 * while its view still shows that HTML.
 */
package com.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.melvirix.R;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Renders HTML text with pictures. An {@code <img src="...">} whose src is a drawable resource
 * name (the emotion markup, e.g. "f001") or a resource id is drawn from the resources at emotion
 * size; in {@link #setImgTextView} a src that is a URL or file path is loaded by the image
 * loader and drawn once it arrives.
 */
public class ImageSpanUtils {

	private final Context context;
	/**
	 * Pixel size of the square bounds given to resource pictures and to the remote placeholder.
	 */
	private final int emotionSize;
	/** The HTML each text view was last given, so late pictures skip views showing other text. */
	private final Map<TextView, String> shownHtml = new WeakHashMap<TextView, String>();

	public ImageSpanUtils() {
		// The application singleton must exist before construction, or resolving the dimension
		// throws NullPointerException.
		context = AppContext.getInstance();
		emotionSize = context.getResources().getDimensionPixelSize(
				R.dimen.widget_chat_input_emotion_item_show_size_small);
	}

	/**
	 * The HTML text with its resource pictures (emotions) as image spans.
	 */
	public Spanned getImageSpan(String source) {
		// With no view, any source that is not a resource gets a null drawable and nothing is
		// loaded.
		return Html.fromHtml(source, new SpanImageGetter(null), null);
	}

	/**
	 * Shows the HTML in the text view, with resource pictures drawn at once and remote pictures
	 * drawn when loaded (scaled down to the view's width).
	 */
	public void setImgTextView(TextView textView, String html) {
		// Recorded before fromHtml because the getter reads this map while parsing and captures
		// this html for its pending loads.
		shownHtml.put(textView, html);
		textView.setText(Html.fromHtml(html, new SpanImageGetter(textView), null));
	}

	private Drawable getResourceDrawable(String source) {
		Resources res = context.getResources();
		int id = 0;
		if (source.matches("\\d+")) {
			try {
				id = Integer.parseInt(source);
			} catch (NumberFormatException e) {
				id = 0;
			}
		} else if (source.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			// Anything shaped like a resource name is looked up as a drawable; an unknown name
			// gives 0, and URLs or paths match neither pattern, so they return null.
			id = res.getIdentifier(source, "drawable", context.getPackageName());
		}
		if (id == 0) {
			return null;
		}
		try {
			Drawable drawable = res.getDrawable(id);
			drawable.setBounds(0, 0, emotionSize, emotionSize);
			return drawable;
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	private class SpanImageGetter implements Html.ImageGetter {

		private final TextView textView;

		SpanImageGetter(TextView textView) {
			this.textView = textView;
		}

		@Override
		public Drawable getDrawable(String source) {
			if (source == null) {
				return null;
			}
			Drawable drawable = getResourceDrawable(source);
			// Resource pictures win; without a view or an initialised loader, any other source
			// yields null.
			if (drawable != null || textView == null || !ImageLoader.getInstance().isInited()) {
				return drawable;
			}
			String uri = source.startsWith("/") ? "file://" + source : source;
			final LevelListDrawable holder = new LevelListDrawable();
			Drawable empty = new ColorDrawable(Color.TRANSPARENT);
			// Level 0 is the transparent placeholder shown until the bitmap is added as level 1.
			holder.addLevel(0, 0, empty);
			holder.setBounds(0, 0, emotionSize, emotionSize);
			final String html = shownHtml.get(textView);
			ImageLoader.getInstance().loadImage(uri, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
					// A recycled row showing other text keeps it.
					if (bitmap == null || !TextUtils.equals(html, shownHtml.get(textView))) {
						return;
					}
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					int maxWidth = textView.getWidth() - textView.getPaddingLeft()
							- textView.getPaddingRight();
					// Only wider pictures are scaled, keeping the aspect ratio: 800x600 into 400
					// available pixels becomes 400x300; before layout the width is 0 and nothing
					// is scaled.
					if (maxWidth > 0 && width > maxWidth) {
						height = height * maxWidth / width;
						width = maxWidth;
					}
					holder.addLevel(1, 1, new BitmapDrawable(context.getResources(), bitmap));
					holder.setLevel(1);
					holder.setBounds(0, 0, width, height);
					// Setting the same text again lays it out with the picture's new size.
					textView.setText(textView.getText());
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
			return holder;
		}
	}
}
