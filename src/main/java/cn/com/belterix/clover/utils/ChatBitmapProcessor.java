/*
 * A Universal Image Loader processor that scales a chat image to the configured maximum picture
 * size and draws it into a chat-bubble shape. The static block reads the size limits once, when
 * the class loads, so AppContext must already hold resources by then. process first works out the
 * target size from the aspect ratio, then draws the bubble and multiplies the photo over it.
 */
package cn.com.belterix.clover.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import cn.com.belterix.clover.AppContext;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.tools.BitmapUtils;
import com.melvirix.R;

public class ChatBitmapProcessor implements BitmapProcessor {
	
	private int viewType;
	private static final int MAX_PIC_WIDTH;
	private static final int MAX_PIC_HEIGHT;
	private static final int MIN_SIZE;
	
	static{
		Resources r = AppContext.getInstance().getResources();
		MAX_PIC_WIDTH = r.getDimensionPixelSize(R.dimen.single_pic_max_width);
		MAX_PIC_HEIGHT = r.getDimensionPixelSize(R.dimen.single_pic_max_heigth);
		// A quarter of the largest allowed area. Images scaled below it are doubled so they do not
		// show up tiny.
		MIN_SIZE = (MAX_PIC_WIDTH*MAX_PIC_HEIGHT)/4;
	}
	
	public void setViewType(int viewType) {
		this.viewType = viewType;
	}

	public ChatBitmapProcessor() {}
	
	public ChatBitmapProcessor(int viewType) {
		this.viewType = viewType;
	}

	@Override
	public Bitmap process(Bitmap source) {
		float scale = (float)source.getWidth()/source.getHeight();
		int newWidth, newHeight;
		// The longer side is set to its maximum and the other side follows the ratio. With
		// maximums of 200x300, an 800x400 source becomes 200x100, an area of 20000, above MIN_SIZE
		// of 15000, so it is kept. A 1000x100 source becomes 200x20, an area of 4000, and is
		// doubled to 400x40.
		if (source.getWidth() > source.getHeight()) {
			newWidth = MAX_PIC_WIDTH;
			newHeight = (int) (newWidth / scale);
		} else {
			newHeight = MAX_PIC_HEIGHT;
			newWidth = (int) (newHeight*scale);
		}
		if(newWidth*newHeight < MIN_SIZE) {
			newWidth *= 2;
			newHeight *= 2;
		}
		Bitmap src = Bitmap.createScaledBitmap(source, newWidth, newHeight, false);
		Bitmap target = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(target);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Drawable drawable;
		// viewType 0 picks the left (incoming) bubble, and any other value picks the right one.
		if(viewType==0) {
			drawable = AppContext.getInstance().getResources().getDrawable(R.drawable.balloon_left_white);
		} else {
			drawable = AppContext.getInstance().getResources().getDrawable(R.drawable.chat_right_border);
		}
		
		Bitmap chatBg = BitmapUtils.drawableToBitamp(drawable,newWidth,newHeight);
		canvas.drawBitmap(chatBg, 0, 0, paint);
		// MULTIPLY sets both colour and alpha to the product of the two layers, so wherever the
		// bubble is transparent the photo is too. The photo takes on the bubble's outline.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		canvas.drawBitmap(src, 0, 0, paint);
		return target;
	}
}
