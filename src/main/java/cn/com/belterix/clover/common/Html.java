/*
 * Wraps android.text.Html.fromHtml and adapts this package's ImageGetter and TagHandler to the
 * platform interfaces. When a tag handler is given, it also inserts a marker element after each
 * img so the handler is called at that point.
 */
package cn.com.belterix.clover.common;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;

import org.xml.sax.XMLReader;

import java.util.regex.Pattern;

/**
 * HTML to styled text, done by android.text.Html, with one difference: the tag handler is also
 * told about every img tag, right after the image has been put into the text (android.text.Html
 * keeps img to itself). Handlers therefore find the image's span as the last ImageSpan of the
 * output.
 */
public class Html {

	/**
	 * Supplies the drawable shown for the source of an img tag.
	 */
	public static interface ImageGetter {
		Drawable getDrawable(String source);
	}

	/**
	 * Called for img tags and for tags the converter does not know.
	 */
	public static interface TagHandler {
		void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader);
	}

	/**
	 * An empty element put after each img so that the converter reports the position of the image
	 * to the tag handler; it is reported under the name "img".
	 */
	private static final String IMG_MARK = "fleafimg";

	private static final Pattern IMG_TAG = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);

	private Html() {
	}

	public static Spanned fromHtml(String source, final ImageGetter imageGetter, final TagHandler tagHandler) {
		android.text.Html.ImageGetter getter = null;
		if (imageGetter != null) {
			getter = new android.text.Html.ImageGetter() {
				@Override
				public Drawable getDrawable(String src) {
					return imageGetter.getDrawable(src);
				}
			};
		}
		android.text.Html.TagHandler handler = null;
		String html = source;
		// Without a handler the markup is left as it is, since there would be no one to receive
		// the marker calls.
		if (tagHandler != null) {
			if (html != null) {
				// $0 keeps the matched tag, so <img src="f001"/> becomes <img
				// src="f001"/><fleafimg></fleafimg>. The platform does not know the marker and
				// passes its opening and closing to the handler.
				html = IMG_TAG.matcher(html).replaceAll("$0<" + IMG_MARK + "></" + IMG_MARK + ">");
			}
			handler = new android.text.Html.TagHandler() {
				@Override
				public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
					// The marker is renamed to "img", so handlers see one opening and one closing
					// img call; other unknown tags pass through under their own names.
					tagHandler.handleTag(opening, IMG_MARK.equalsIgnoreCase(tag) ? "img" : tag, output, xmlReader);
				}
			};
		}
		return android.text.Html.fromHtml(html, getter, handler);
	}
}
