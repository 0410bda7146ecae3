/*
 * Decodes the picture from "uri" at a reduced size and shows it in CropView under a 2:1 frame. On
 * "use" it cuts out the framed part, shrinks it to at most 720 pixels wide, writes it to a fixed
 * file and uploads it with ChangeBackTask. CropView holds all the crop state. scale makes the
 * picture cover the frame, and dx/dy place the picture's top-left corner in view coordinates.
 * clamp keeps the frame covered, and getCroppedBitmap maps the frame back to picture pixels. The
 * use button is disabled while an upload runs.
 */
package cn.com.belterix.clover.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.ChangeBackTask;
import cn.com.belterix.clover.album.task.DefaultFeedListener;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;

import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.lidroid.xutils.util.LogUtils;
import com.tools.BitmapUtils;
import com.tools.HttpUtils;
import com.melvirix.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crops a picture chosen from the album or just taken (extra "uri") to the 2:1 shape of the space
 * cover: the picture is dragged under a fixed frame, and "use" sends the framed part through
 * ChangeBackTask. Done ends with result code 1, which closes ChangeBackgroudActivity too.
 */
public class CropViewActivity extends FoxIocActivity {

	/** Longest side the picture is decoded to. */
	private static final int MAX_DECODE_SIZE = 1280;
	/** Largest size of the uploaded cover. */
	private static final int COVER_WIDTH = 720;

	private HeaderView headerView;
	@ViewInject(id = R.id.crop_container)
	private FrameLayout cropContainer;
	@Inject
	private HttpUtils httpUtils;

	private CropView cropView;
	private TextView tvUse;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropview_layout);
		headerView = new HeaderView(this, ViewType.SETTINGS_SON);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.crop_title);

		Uri uri = getIntent().getParcelableExtra("uri");
		// A missing uri or an unreadable picture ends the activity with a warning and no result.
		Bitmap bitmap = uri == null ? null : decode(uri);
		if (bitmap == null) {
			FoxToast.showWarning(this, R.string.ex_file_not_found, Toast.LENGTH_SHORT);
			finish();
			return;
		}
		cropView = new CropView(this, bitmap);
		cropContainer.addView(cropView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// The header's action text serves as the "use" button.
		tvUse = headerView.getOperateTextView();
		tvUse.setText(R.string.crop_chage);
		tvUse.setVisibility(View.VISIBLE);
		tvUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upload();
			}
		});
	}

	/**
	 * Decodes the picture, halving its size until the longer side is at most MAX_DECODE_SIZE.
	 */
	private Bitmap decode(Uri uri) {
		InputStream in = null;
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// The first pass reads only width and height, not pixels, so the sample size can be
			// chosen before the real decode.
			bounds.inJustDecodeBounds = true;
			in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, bounds);
			// The bounds pass consumes the stream, so it is closed and the uri opened again for
			// the pixel decode.
			in.close();
			int sample = 1;
			int longest = Math.max(bounds.outWidth, bounds.outHeight);
			// The sample size doubles until the longer side fits. For a 4000x3000 picture: 4000/1
			// and 4000/2 are above 1280, 4000/4 = 1000 is not, so the sample is 4 and the decode
			// is about 1000x750.
			while (longest / sample > MAX_DECODE_SIZE) {
				sample *= 2;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			in = getContentResolver().openInputStream(uri);
			// The decode returns null when the data is not a picture; onCreate treats that like a
			// read error.
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			LogUtils.e("crop: cannot read " + uri, e);
			return null;
		} catch (SecurityException e) {
			LogUtils.e("crop: cannot read " + uri, e);
			return null;
		} finally {
			// Closes the second stream, or the first one again if reopening failed; an error on
			// close is ignored.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// already read
				}
			}
		}
	}

	private void upload() {
		Bitmap cropped = cropView.getCroppedBitmap();
		// Only wider crops are shrunk, keeping the aspect ratio: a 1000x500 crop becomes
		// 720x(500*720/1000) = 720x360.
		if (cropped.getWidth() > COVER_WIDTH) {
			cropped = Bitmap.createScaledBitmap(cropped, COVER_WIDTH,
					cropped.getHeight() * COVER_WIDTH / cropped.getWidth(), true);
		}
		String dir = Constants.buildOriginPicturePath();
		// The same name is used every time, so each upload overwrites the previous crop file.
		String name = "cover_crop.jpg";
		if (!BitmapUtils.persistImageToSdCard(dir, name, cropped)) {
			FoxToast.showWarning(this, R.string.preview_fail_chage, Toast.LENGTH_SHORT);
			return;
		}
		// Disabled so a second tap cannot start another upload while this one runs; both outcomes
		// enable it again.
		tvUse.setEnabled(false);
		ChangeBackTask task = new ChangeBackTask(this);
		task.setFeedListener(new DefaultFeedListener(cropContainer));
		task.setTaskListener(new BaseTask.TaskListener<String>() {
			@Override
			public void onSucess(String result) {
				tvUse.setEnabled(true);
				// The task's result string is passed to PreviewActivity.onCoverUploaded together
				// with this activity.
				PreviewActivity.onCoverUploaded(CropViewActivity.this, httpUtils, result);
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				tvUse.setEnabled(true);
				FoxToast.showWarning(CropViewActivity.this, R.string.preview_fail_chage, Toast.LENGTH_SHORT);
			}
		});
		task.execute(new File(dir, name));
	}

	/**
	 * The picture under a fixed 2:1 frame; dragging moves the picture, which always covers the
	 * frame.
	 */
	static class CropView extends View {

		private final Bitmap bitmap;
		private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		private final Paint shade = new Paint();
		private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Matrix matrix = new Matrix();
		private final RectF frame = new RectF();
		/**
		 * Factor from picture pixels to view pixels; 0 until onSizeChanged sets it.
		 */
		private float scale;
		/**
		 * View position of the picture's top-left corner; after clamp, dx lies between frame.right
		 * minus the scaled width and frame.left, and dy likewise.
		 */
		private float dx, dy;
		private float lastX, lastY;

		CropView(Context context, Bitmap bitmap) {
			super(context);
			this.bitmap = bitmap;
			shade.setColor(0x99000000);
			border.setColor(Color.WHITE);
			border.setStyle(Paint.Style.STROKE);
			border.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// The frame has 16 dp side margins, a height of half its width, and is centred
			// vertically. On a 1080x1920 view at density 3: margin 48, frame 984x492, top
			// (1920-492)/2 = 714.
			float margin = 16 * getResources().getDisplayMetrics().density;
			float frameWidth = w - 2 * margin;
			float frameHeight = frameWidth / 2;
			frame.set(margin, (h - frameHeight) / 2, margin + frameWidth, (h + frameHeight) / 2);
			// The larger factor makes both sides cover the frame. A 1000x1000 picture in a 984x492
			// frame gets max(0.984, 0.492) = 0.984, so it is 984 tall over a 492-tall frame.
			scale = Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
			// Centres the scaled picture on the frame, which also places it within the clamp
			// range.
			dx = frame.centerX() - bitmap.getWidth() * scale / 2;
			dy = frame.centerY() - bitmap.getHeight() * scale / 2;
			invalidate();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				// Returning true on DOWN makes the view receive the MOVE events that follow; each
				// MOVE shifts the picture by the finger's change since the last event.
				return true;
			case MotionEvent.ACTION_MOVE:
				dx += event.getX() - lastX;
				dy += event.getY() - lastY;
				lastX = event.getX();
				lastY = event.getY();
				clamp();
				invalidate();
				return true;
			default:
				return super.onTouchEvent(event);
			}
		}

		/** Keeps the picture over the whole frame. */
		private void clamp() {
			float w = bitmap.getWidth() * scale;
			float h = bitmap.getHeight() * scale;
			// With the picture exactly as wide as the frame, frame.right - w equals frame.left, so
			// dx is pinned and horizontal dragging has no effect.
			dx = Math.min(frame.left, Math.max(frame.right - w, dx));
			dy = Math.min(frame.top, Math.max(frame.bottom - h, dy));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Before onSizeChanged the frame is empty and scale is 0, so nothing is drawn.
			if (frame.isEmpty()) {
				return;
			}
			matrix.setScale(scale, scale);
			matrix.postTranslate(dx, dy);
			canvas.drawBitmap(bitmap, matrix, paint);
			// Four shade rectangles above, below, left and right of the frame leave only the frame
			// itself unshaded.
			canvas.drawRect(0, 0, getWidth(), frame.top, shade);
			canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shade);
			canvas.drawRect(0, frame.top, frame.left, frame.bottom, shade);
			canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shade);
			canvas.drawRect(frame, border);
		}

		/**
		 * The part of the picture inside the frame; before the view has a size, the middle 2:1
		 * part of the picture.
		 */
		Bitmap getCroppedBitmap() {
			Rect src = new Rect();
			// Fallback centred crop. For a 1000x800 picture: h = min(800, 500) = 500, w =
			// min(1000, 1000) = 1000, giving (0,150)-(1000,650). For a 600x1000 picture: h = 300,
			// w = 600, top 350.
			if (frame.isEmpty() || scale <= 0) {
				int w = bitmap.getWidth();
				int h = Math.min(bitmap.getHeight(), w / 2);
				w = Math.min(w, h * 2);
				src.left = (bitmap.getWidth() - w) / 2;
				src.top = (bitmap.getHeight() - h) / 2;
				src.right = src.left + w;
				src.bottom = src.top + h;
			} else {
				// View to picture mapping, for example (frame.left - dx) / scale: frame.left 48,
				// dx -100, scale 0.5 gives 296. Results are bounded to the picture so rounding
				// cannot step outside it.
				src.left = Math.max(0, Math.round((frame.left - dx) / scale));
				src.top = Math.max(0, Math.round((frame.top - dy) / scale));
				src.right = Math.min(bitmap.getWidth(), Math.round((frame.right - dx) / scale));
				src.bottom = Math.min(bitmap.getHeight(), Math.round((frame.bottom - dy) / scale));
			}
			// An empty rectangle, such as a picture 1 pixel wide (w/2 = 0) in the fallback,
			// returns the whole picture instead of calling createBitmap with a zero size.
			if (src.width() <= 0 || src.height() <= 0) {
				return bitmap;
			}
			return Bitmap.createBitmap(bitmap, src.left, src.top, src.width(), src.height());
		}
	}
}
