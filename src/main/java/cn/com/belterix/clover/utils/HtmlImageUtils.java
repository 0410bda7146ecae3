/*
 * Renders an HTML string into a TextView with inline images that Universal Image Loader loads
 * asynchronously. setHtmlText resets the shared static tag handler's image flag, parses with the
 * project's Html class and a fresh HtmlImageGetter, and enables link movement only when the
 * handler reports an image. For each image source, the getter rewrites certain path segments and
 * reads pixel width and height from the matching img element's inline style with Jsoup. It falls
 * back to a default square size and caps the longer side at the max size or the view width. It
 * then returns a sized UrlDrawable that the bitmap is later loaded into through HtmlDrawableAware.
 * Because imageHandler is a single static instance, the reset, parse and check steps in
 * setHtmlText rely on calls not interleaving.
 */
package cn.com.belterix.clover.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.common.Html;
import cn.com.belterix.clover.common.HtmlDrawableAware;
import cn.com.belterix.clover.common.HtmlTagHandler;
import cn.com.belterix.clover.common.UrlDrawable;
import cn.com.belterix.clover.widget.FleafTextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class HtmlImageUtils {
    
	/**
	 * Read once at class load from AppContext resources, so AppContext must already be available.
	 */
	private final static int MAX_IMAGE_SIZE = AppContext.getInstance().getResources().getDimensionPixelSize(R.dimen.html_image_max_size);
	private final static int DEFAULT_IMAGE_SIZE = AppContext.getInstance().getResources().getDimensionPixelSize(R.dimen.html_image_default_size);
	
	private final static HtmlTagHandler imageHandler = new HtmlTagHandler();
	/**
	 * Bitmaps are cached in memory and on disk, decoded as RGB_565 with two bytes per pixel and no
	 * alpha.
	 */
	private final static DisplayImageOptions htmlOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
	
	public static void setHtmlText(TextView textView,String html) {
		// Reset first because the static handler keeps the flag from the previous text; otherwise
		// an earlier image would leave it true.
		imageHandler.setHasImage(false);
		Spanned spanned = Html.fromHtml(html,new HtmlImageGetter(textView,html),imageHandler);
		if (textView instanceof FleafTextView) {
			((FleafTextView)textView).setMText(spanned);
		} else {
			textView.setText(spanned);
		}
		if (imageHandler.isHasImage()) {
		    // Link movement lets the clickable spans on images react to taps.
		    textView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
	
	static class HtmlImageGetter implements Html.ImageGetter {
		
		private String content;
		private String imgSrc;
		private TextView container;

		HtmlImageGetter(TextView textView,String content) {
			this.content = content;
			this.container = textView;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public Drawable getDrawable(String source) {
			// imgSrc holds the rewritten load URL, while parseHtml still receives the untouched
			// source because it must match the src written in the HTML.
			imgSrc = source;
			if(-1 != imgSrc.indexOf("resource/view/imgAAsrc")){
				imgSrc = imgSrc.replace("resource/view/imgAAsrc", "resource/view/img_src");
			}
			if(-1 != imgSrc.indexOf("/imgFFsrc")){
				imgSrc = imgSrc.replace("/imgFFsrc", "/fl_file");
			}
			int width = 0,height = 0;
			// The result is "w;h", for example a style "width: 320.5px; height:240px" gives
			// "320.5;240", truncated to 320 and 240; it is null when no img matches and empty when
			// the style lacks "width".
			String lenString = parseHtml(source);
			if (!StringUtils.isEmpty(lenString)) {
				String[] wh = lenString.split(";");
				width = (int)Float.valueOf(wh[0]).floatValue();
				height = (int)Float.valueOf(wh[1]).floatValue();
			}
			// If either side is zero, both become the default so the drawable stays square.
			if (width == 0 || height == 0) {
				width = DEFAULT_IMAGE_SIZE;
				height = DEFAULT_IMAGE_SIZE;
			}
			int maxSize = MAX_IMAGE_SIZE;
			// Before layout getWidth is 0, so only MAX_IMAGE_SIZE limits the size.
			if (container.getWidth() > 0) {
				maxSize = Math.min(maxSize, container.getWidth());
			}
			// The longer side is scaled down to the limit keeping the ratio, e.g. 1200x600 with
			// limit 400 gives 400x200. A square image is scaled like a wide one.
			if (width >= height && width > maxSize) {
				float radio = (float) width/height;
				width = maxSize;
				height = (int)(width / radio);
			} else if (width < height && height > maxSize) {
				// Tall example: 300x900 with limit 400 gives ratio 3.0, height 400 and width 133
				// after truncation.
				float radio = (float) height/width;
				height = maxSize;
				width = (int)(height / radio);
			}
			UrlDrawable drawable = new UrlDrawable();
			drawable.setUrl(imgSrc);
			drawable.setWidth(width);
			drawable.setHeight(height);
			// The bounds fix the space the image takes in the text until the bitmap arrives.
			drawable.setBounds(0, 0, width, height);
			loadBitmap(drawable, container);
			return drawable;
		}
		
		private void loadBitmap(UrlDrawable drawable,TextView text) {
		    ViewAware aware = new HtmlDrawableAware(drawable,text);
            // displayImage loads from cache or network asynchronously and delivers into the view
            // aware that wraps both the drawable and the TextView.
            ImageLoader.getInstance().displayImage(drawable.getUrl(), aware, htmlOptions);
		}
		
		private String parseHtml(String source) {
			StringBuilder sb = new StringBuilder();
			Pattern patternWidth,patternHeight;
			// The full HTML is parsed again for each image, and only the first img whose src
			// contains the source is used.
			Document doc = Jsoup.parse(content);
			Elements elements = doc.select("img[src*="+source+"]");
			if (elements.size() == 0) return null;
			String wh = elements.get(0).attr("style");
	        if (!StringUtils.isEmpty(wh) && wh.indexOf("width") > -1) {
	        	patternWidth = Pattern.compile("(?<=width:)\\s*\\d+(\\.\\d+)?(?=\\s*px)", Pattern.CASE_INSENSITIVE);
	        	Matcher matcherWidth = patternWidth.matcher(wh);
				if (matcherWidth.find()) {
					sb.append(matcherWidth.group().trim());
				} else {
					// A style with "width" but no px value for a side gets the default for that
					// side.
					sb.append(DEFAULT_IMAGE_SIZE);
				}
				sb.append(";");
				patternHeight = Pattern.compile("(?<=height:)\\s*\\d+(\\.\\d+)?(?=\\s*px)", Pattern.CASE_INSENSITIVE);
				Matcher matcherHeight = patternHeight.matcher(wh);
				if (matcherHeight.find()) {
					sb.append(matcherHeight.group().trim());
				} else {
					sb.append(DEFAULT_IMAGE_SIZE);
				}
	        }
			return sb.toString();
		}
	};
}
