/*
 * Draws a straight line for each view in a list whose partner view is stored under its spouse tag.
 * draw stores the list and invalidates. onDraw then walks the list and connects each view's
 * vertical centre to its partner's, horizontally spanning the gap between their parents.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.melvirix.R;

import java.util.ArrayList;

public class DrawLineView extends View{
	
	private Paint paint = null;
	
	public ArrayList<View> tvs;

	public DrawLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setColor(Color.DKGRAY);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(tvs != null){
			for(View tv : tvs){
				// Views without a partner tag are skipped.
				View spouseTv = (View) tv.getTag(R.id.spouse);
				if(tv != null && spouseTv != null){
					// The gap is measured between the partner's parent left edge and this view's
					// parent right edge. For example, a right edge of 100 and a left edge of 160
					// give a width of 60, so the line runs from x 0 to x 60.
					int width = Math.abs(((View)spouseTv.getParent()).getLeft() - ((View)tv.getParent()).getRight());
					canvas.drawLine(0, tv.getTop() + tv.getHeight()/2, width, spouseTv.getTop()+spouseTv.getHeight()/2, paint);
				}
			}
		}
	}
	
	/**
	 * Replaces the list wholesale and requests a redraw.
	 */
	public void draw(ArrayList<View> tvs){
		this.tvs = tvs;
		invalidate();
	}

}
