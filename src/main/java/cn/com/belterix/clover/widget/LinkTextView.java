/*
 * Renders text with its newlines kept as line breaks, then swaps every URLSpan in the result for a
 * span of its own. If an ImageSpanUtils is given, emotion tags are replaced first and that helper
 * builds the spans; otherwise Html.fromHtml parses the text. parseLinkText then rebuilds the text:
 * URLs that pass isNormalUrl become MyURLSpan, which offers the URL to the optional
 * OnLinkClickListener and falls back to UIhelper.loadDateWithUrl. Every other URL becomes
 * NoLinkSpan, which has the same color and no underline but does nothing when clicked.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.EmotionTagHelper;

import com.tools.ImageSpanUtils;
import com.utils.StringUtils;
import com.melvirix.R;

public class LinkTextView extends TextView {

	public LinkTextView(Context context) {
		super(context);
	}

	public LinkTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LinkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLinkText(ImageSpanUtils imageSpan,String linktxt){
		if(StringUtils.isEmpty(linktxt)){
			setText("");
		}else{
			// HTML treats raw newlines as whitespace, so turning them into break tags keeps the
			// line breaks once the text is parsed.
			String s = linktxt.replaceAll("\n", "<br/>");
			Spanned span;
			if (imageSpan != null) {
				String source = EmotionTagHelper.replaceEmotionTag(s);
				span = imageSpan.getImageSpan(source);
				setText(span);
			} else {
				span = Html.fromHtml(s);
				setText(span);
			}
			// Must run after setText, because it reads the spans back from getText().
			parseLinkText();
		}
	}
	public void parseLinkText() {
		CharSequence text = getText();
		// Text that is not Spannable, such as the empty string set above, is left unchanged.
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			if (urls.length != 0) {
				// The spans are rewritten on this copy, which carries the original's spans, while
				// their positions are still read from sp.
				SpannableString style = new SpannableString(text);
				for (URLSpan url : urls) {
					if(!isNormalUrl(url)){
						style.removeSpan(url);
						NoLinkSpan span = new NoLinkSpan(url.getURL());
						style.setSpan(span, sp.getSpanStart(url),
								sp.getSpanEnd(url), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					}
					else{
						style.removeSpan(url);
						MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
						style.setSpan(myURLSpan, sp.getSpanStart(url),
								sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				// Clearing and then appending replaces the old text with the rewritten spans.
				setText("");
				append(style);
				// Without LinkMovementMethod, touches never reach ClickableSpan.onClick.
				setMovementMethod(LinkMovementMethod.getInstance());
			}

		}
	}
	public class MyURLSpan extends ClickableSpan {

		private String mUrl;

		public MyURLSpan(String url) {
			mUrl = url;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(false);
			ds.setColor(getResources().getColor(R.color.link_text_color));
		}

		@Override
		public void onClick(View widget) {
			// A listener that returns true takes the click; a false return, or no listener at all,
			// uses the default handler.
			if(mLinkClickListener == null||!mLinkClickListener.onLinkClick(mUrl)){
				UIhelper.loadDateWithUrl(getContext(), mUrl, mUrl);
			}
		}
		
	}
	private OnLinkClickListener mLinkClickListener;
	public interface OnLinkClickListener{
		boolean onLinkClick(String url);
	}
	public void setLinkClickListener(OnLinkClickListener linkClickListener) {
		this.mLinkClickListener = linkClickListener;
	}
	public class NoLinkSpan extends ClickableSpan{

	    private String text;

	    public NoLinkSpan(String text) {
	        this.text = text;
	    }

	    /*
	     * 事件监听，一般实现单击事件
	     */
	    @Override
	    public void onClick(View widget) {
	    }

	    /*
	     * 针对部分UI更改
	     */
	    @Override
	    public void updateDrawState(TextPaint ds) {
			ds.setColor(getResources().getColor(R.color.link_text_color));
	        ds.setUnderlineText(false);
	    }
	}
	public boolean isNormalUrl(URLSpan urlSpan){
		String url = urlSpan.getURL();
		return !(url.endsWith(".sh") || url.startsWith("@"));
	}
}
