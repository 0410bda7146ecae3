/*
 * Previews one preset cover chosen by its position. When the user taps use, it renders that
 * drawable to a fixed-size bitmap, writes it as a PNG file and hands the file and position to
 * ChangeBackTask. The button stays disabled while the task runs. onCoverUploaded reads the reply;
 * it is static and package-visible and takes the activity and HttpUtils as arguments instead of
 * using this screen's fields.
 */
package cn.com.belterix.clover.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ChangeAdapter;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one preset cover (extra "drawbleId": its position in ChangeAdapter) and makes it the
 * user's space cover: the picture is saved as a file and sent through ChangeBackTask, with the
 * position as "front". Done ends with result code 1, which closes ChangeBackgroudActivity too.
 */
public class PreviewActivity extends FoxIocActivity {

	/** Size of the uploaded cover picture (2:1 like the space header). */
	private static final int COVER_WIDTH = 720;
	private static final int COVER_HEIGHT = 360;

	private HeaderView headerView;
	@ViewInject(id = R.id.preview_image)
	private ImageView ivPreview;
	@ViewInject(id = R.id.preview_use)
	private Button btnUse;
	@Inject
	private HttpUtils httpUtils;

	/**
	 * The preset's position in ChangeAdapter: it picks the drawable, names the saved file and is
	 * sent to the server.
	 */
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_preview);
		headerView = new HeaderView(this, ViewType.SETTINGS_SON);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.preview_title);

		// A missing extra falls back to position 0.
		position = getIntent().getIntExtra("drawbleId", 0);
		ivPreview.setImageResource(ChangeAdapter.getCoverRes(position));
		btnUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				useCover();
			}
		});
	}

	private void useCover() {
		Drawable cover = getResources().getDrawable(ChangeAdapter.getCoverRes(position));
		Bitmap bitmap = BitmapUtils.drawableToBitamp(cover, COVER_WIDTH, COVER_HEIGHT);
		String dir = Constants.buildOriginPicturePath();
		// The name depends only on the position, so reusing a preset writes to the same path;
		// position 3 gives cover_preset_3.png.
		String name = "cover_preset_" + position + ".png";
		// If saving fails, no task starts and the button stays enabled.
		if (!BitmapUtils.persistImageToSdCard(dir, name, bitmap)) {
			FoxToast.showWarning(this, R.string.preview_fail_chage, Toast.LENGTH_SHORT);
			return;
		}
		// Kept disabled until either listener runs, so a second tap can't start a second upload.
		btnUse.setEnabled(false);
		ChangeBackTask task = new ChangeBackTask(this);
		task.setFeedListener(new DefaultFeedListener(btnUse));
		task.setTaskListener(new BaseTask.TaskListener<String>() {
			@Override
			public void onSucess(String result) {
				btnUse.setEnabled(true);
				onCoverUploaded(PreviewActivity.this, httpUtils, result);
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				btnUse.setEnabled(true);
				FoxToast.showWarning(PreviewActivity.this, R.string.preview_fail_chage, Toast.LENGTH_SHORT);
			}
		});
		task.execute(new File(dir, name), String.valueOf(position));
	}

	/**
	 * Reads the cover upload's reply ({success, message}); on success drops the cached cover of
	 * the host, so the space and the profile load the new one, and closes with result code 1.
	 */
	static void onCoverUploaded(FoxIocActivity activity, HttpUtils httpUtils, String result) {
		// success stays false when the reply isn't JSON, so an unreadable reply ends in the
		// generic failure warning.
		boolean success = false;
		String message = null;
		try {
			JSONObject jo = new JSONObject(result);
			success = jo.optBoolean("success");
			// Defaults to null, so both an absent and an empty message fall through to the generic
			// warning.
			message = jo.optString("message", null);
		} catch (JSONException e) {
			LogUtils.e("cover upload: " + e.getMessage());
		}
		if (success) {
			AppContext appContext = AppContext.getInstance();
			// The host's cover URL is rebuilt from the server host and the user's id so that this
			// URL's cached copy is the one cleared.
			String url = Constants.buildLoadBgViewUrl(httpUtils.getHost(), appContext.getHost().getId());
			appContext.getBitmapManager().clearFrontCache(activity, url);
			FoxToast.showToast(activity, R.string.preview_success_chage, Toast.LENGTH_SHORT);
			// Result code 1 tells the opener the cover was changed.
			activity.setResult(1);
			activity.finish();
		} else if (message != null && message.length() > 0) {
			FoxToast.showWarning(activity, message, Toast.LENGTH_SHORT);
		} else {
			FoxToast.showWarning(activity, R.string.preview_fail_chage, Toast.LENGTH_SHORT);
		}
	}
}
