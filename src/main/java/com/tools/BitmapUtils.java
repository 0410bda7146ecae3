/*
 * Static helpers with no shared state. Both persist methods pick the encoding from the file
 * extension through formatOf, each with its own default, and close their stream on every path. The
 * load methods decode with BitmapFactory and differ in how a missing source is reported. The
 * transformations return a new bitmap, except rotateBitmap for a null input or a whole turn.
 */
package com.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmap helpers: saving to and loading from the app's private files, the SD card and the
 * assets, and a few transformations.
 */
public class BitmapUtils {

	/**
	 * Loads an image saved by {@link #persistImage} from the app's private files; null when the
	 * file cannot be decoded.
	 *
	 * @throws FileNotFoundException when no such file was saved
	 */
	public static Bitmap loadBitmap(Context context, String fileName) throws FileNotFoundException {
		// openFileInput itself throws FileNotFoundException when nothing was saved under that
		// name.
		FileInputStream in = context.openFileInput(fileName);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// already decoded
			}
		}
	}

	/**
	 * Saves the bitmap in the app's private files under fileName (PNG for a .png name, else
	 * JPEG at the given quality).
	 */
	public static void persistImage(Context context, String fileName, Bitmap bitmap, int quality)
			throws IOException {
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			// A false result from compress becomes an IOException so callers cannot miss it;
			// quality is ignored when the format is PNG.
			if (!bitmap.compress(formatOf(fileName, Bitmap.CompressFormat.JPEG), quality, out)) {
				throw new IOException("Cannot encode " + fileName);
			}
			out.flush();
		} finally {
			// The stream is closed whether encoding succeeds or throws.
			out.close();
		}
	}

	/**
	 * Saves the bitmap as dirPath + fileName, creating the directory (JPEG for a .jpg/.jpeg
	 * name, else PNG). False when it could not be written.
	 */
	public static boolean persistImageToSdCard(String dirPath, String fileName, Bitmap bitmap) {
		if (bitmap == null) {
			return false;
		}
		File dir = new File(dirPath);
		// exists is checked first, because mkdirs returns false for a directory that already
		// exists.
		if (!dir.exists() && !dir.mkdirs()) {
			LogUtils.e("Cannot create directory " + dirPath);
			return false;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(new File(dir, fileName));
			// Quality is always 100: "a.jpg" is written as JPEG, while "a.webp" or a name without
			// an extension is written as PNG.
			boolean done = bitmap.compress(formatOf(fileName, Bitmap.CompressFormat.PNG), 100, out);
			out.flush();
			return done;
		} catch (IOException e) {
			LogUtils.e("Cannot save " + dirPath + fileName, e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// already written
				}
			}
		}
	}

	/**
	 * Loads an image from the app's assets; null when there is no such asset.
	 */
	public static Bitmap loadBitmapFromAssets(Context context, String name) throws IOException {
		InputStream in;
		try {
			in = context.getAssets().open(name);
		} catch (FileNotFoundException e) {
			// Only a missing asset maps to null; other read errors propagate as IOException.
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Draws the drawable into a new ARGB bitmap of the given size.
	 */
	public static Bitmap drawableToBitamp(Drawable drawable, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The bounds are saved and restored, so the caller's drawable keeps its old position.
		Rect old = new Rect(drawable.getBounds());
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		drawable.setBounds(old);
		return bitmap;
	}

	/**
	 * A copy of the bitmap with its corners rounded by the radius in pixels.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The canvas starts fully transparent, so only the rounded shape becomes opaque.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		// SRC_IN keeps the picture's pixels only where the rounded rectangle was drawn, which cuts
		// off the corners.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * The bitmap rotated clockwise by the degrees; the same bitmap for 0.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		// Any multiple of 360, including -360 and 720, returns the input itself; 90 gives a bitmap
		// with width and height swapped.
		if (bitmap == null || degrees % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Filtering is on, so pixels are smoothed when the angle is not a right angle.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
				true);
	}

	private static Bitmap.CompressFormat formatOf(String fileName, Bitmap.CompressFormat def) {
		// Only png, jpg and jpeg are recognised; any other result falls back to def.
		String ext = FileUtils.getExt(fileName);
		if ("png".equals(ext)) {
			return Bitmap.CompressFormat.PNG;
		} else if ("jpg".equals(ext) || "jpeg".equals(ext)) {
			return Bitmap.CompressFormat.JPEG;
		}
		return def;
	}
}
