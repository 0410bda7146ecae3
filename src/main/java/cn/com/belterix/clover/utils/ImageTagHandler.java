/*
 * Html.TagHandler that, on each img tag, records that the text holds an image and attaches a click
 * span over the latest ImageSpan, so tapping an inline image opens it in the gallery. handleTag
 * only ever sets hasImage, so callers clear it with setHasImage(false) before parsing and read
 * isHasImage afterwards. On click the span rewrites the same path segments as the HTML image
 * getter, then opens the gallery only when the clicked view's context is an Activity.
 */
package cn.com.belterix.clover.utils;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.gallery.GalleryParam;
import cn.com.belterix.clover.common.gallery.GalleryType;

import org.xml.sax.XMLReader;

public class ImageTagHandler implements Html.TagHandler {
	
	private Context context;
	
	private boolean hasImage;
	
	public ImageTagHandler () {}
	
	public ImageTagHandler(Context context) {
		this.context = context;
	}

	@Override
	public void handleTag(boolean opening, String tag, Editable output,
			XMLReader xmlReader) {
		if ("img".equals(tag)) {
			hasImage = true;
			// The last ImageSpan in the output is taken as the one added for the current img tag.
			ImageSpan[] imageSpans = output.getSpans(0, output.length(), ImageSpan.class);
			ImageSpan curSpan = imageSpans[imageSpans.length - 1];
			String curSource = curSpan.getSource();
			ImageClickSpan[] spans = output.getSpans(output.getSpanStart(curSpan), output.getSpanEnd(curSpan), ImageClickSpan.class);
			// handleTag runs for both the opening and closing tag, so this check keeps a second
			// click span off the same range.
			if (spans == null || spans.length == 0) {
				output.setSpan(new ImageClickSpan(curSource),
						output.getSpanStart(curSpan),
						output.getSpanEnd(curSpan),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} else if ("span".equals(tag)){
		}
	}
	
	public void setHasImage(boolean hasImage) {
		this.hasImage = hasImage;
	}
	
	public boolean isHasImage() {
		return hasImage;
	}
	
	private class ImageClickSpan extends ClickableSpan {
		
		private String source;
		
		private ImageClickSpan(String source) {
			this.source = source;
		}

		@Override
		public void onClick(View widget) {
			// Taking the context from the clicked view lets handlers built with the no-argument
			// constructor still open the gallery.
			context = widget.getContext();
			if(-1 != this.source.indexOf("resource/view/imgAAsrc")){
				this.source = source.replace("resource/view/imgAAsrc", "resource/view/img_src");
			}
			if(-1 != this.source.indexOf("/imgFFsrc")){
				this.source = source.replace("/imgFFsrc", "/fl_file");
			}
			if (context instanceof Activity) {
				GalleryParam param = new GalleryParam();
				param.setThumbUrl(source);
				param.setTransparent(true);
				// The gallery is opened with the single rewritten URL as its thumbnail and a
				// transparent background.
				UIhelper.showPicInGallery(context, GalleryType.tweetImages.getType(), 0, param);
			}
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
		}
	}
}
