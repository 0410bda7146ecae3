/*
 * A text view that falls back to plain characters, dropping every span, when setting or measuring
 * styled text throws IndexOutOfBoundsException. The fallback can happen at two points: in setMText
 * when the text is set, and in onMeasure when the layout is computed later.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView for HTML text with pictures. setMText keeps the styled text; should laying it out
 * fail (some text layouts throw on certain spans), the view falls back to the plain text instead
 * of crashing.
 */
public class FleafTextView extends TextView {

    public FleafTextView(Context context) {
        super(context);
    }

    public FleafTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FleafTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMText(Spanned text) {
        try {
            setText(text);
        } catch (IndexOutOfBoundsException e) {
            // toString drops all spans and images, so only the characters survive.
            setText(text.toString());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IndexOutOfBoundsException e) {
            // The text is replaced by its plain form before measuring again, so the second pass
            // sees no spans; an exception in that pass is not caught.
            setText(getText().toString());
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
