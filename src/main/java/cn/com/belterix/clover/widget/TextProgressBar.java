package cn.com.belterix.clover.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar with a line of text drawn over it (the credit bar "30/100" of the
 * profile and the "Me" tab).
 */
public class TextProgressBar extends ProgressBar {

	private String text = "";
	private int textGravity = Gravity.CENTER;
	private Paint textPaint;
	private Rect textBounds = new Rect();

	public TextProgressBar(Context context) {
		super(context);
		initPaint();
	}

	public TextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	private void initPaint() {
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
	}

	/**
	 * Sets the text shown over the bar; gravity places it (Gravity.LEFT, RIGHT or CENTER, the
	 * vertical position is always the middle).
	 */
	public synchronized void setText(String text, int gravity) {
		this.text = text == null ? "" : text;
		this.textGravity = gravity;
		invalidate();
	}

	public String getText() {
		return text;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (text.length() == 0) {
			return;
		}
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		int width = getWidth();
		float x;
		int horizontal = textGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		if (horizontal == Gravity.LEFT) {
			x = getPaddingLeft();
		} else if (horizontal == Gravity.RIGHT) {
			x = width - getPaddingRight() - textBounds.width();
		} else {
			x = (width - textBounds.width()) / 2f;
		}
		float y = getHeight() / 2f - textBounds.exactCenterY();
		canvas.drawText(text, x, y, textPaint);
	}
}
