package cn.com.belterix.clover.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

/**
 * A round progress indicator: a grey ring, the done part drawn over it in green, and the percent
 * in the middle. Used while a gallery picture downloads (setProgress 0..100).
 */
public class RoundProgressBarWidthNumber extends ProgressBar {

    private static final int REACHED_COLOR = 0xFF2E9B4F;
    private static final int UNREACHED_COLOR = 0x559E9E9E;
    private static final int TEXT_COLOR = 0xFFFFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private float barHeight;
    private float textSize;

    public RoundProgressBarWidthNumber(Context context) {
        this(context, null);
    }

    public RoundProgressBarWidthNumber(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public RoundProgressBarWidthNumber(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setIndeterminate(false);
        setMax(100);
        barHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float radius = (size - barHeight) / 2f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(barHeight);
        paint.setColor(UNREACHED_COLOR);
        canvas.drawCircle(cx, cy, radius, paint);

        int max = getMax() <= 0 ? 100 : getMax();
        float sweep = getProgress() * 360f / max;
        arc.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setColor(REACHED_COLOR);
        canvas.drawArc(arc, -90, sweep, false, paint);

        String text = getProgress() * 100 / max + "%";
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(TEXT_COLOR);
        paint.setTextSize(textSize);
        float textWidth = paint.measureText(text);
        canvas.drawText(text, cx - textWidth / 2f, cy - (paint.descent() + paint.ascent()) / 2f, paint);
    }
}
