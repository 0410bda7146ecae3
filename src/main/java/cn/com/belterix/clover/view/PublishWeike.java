/*
 * Collects a video and a name, then hands the upload to the application's remote manager instead
 * of running it here, and switches to the progress screen. onCreate returns before setContentView
 * when the upload state is 0, so the layout and header are never built then. onActivityResult
 * turns the picked video's uri into a file path, makes a thumbnail and suggests a name. upload
 * checks that both exist, fills a ClassFileDTO and queues it.
 */
package cn.com.belterix.clover.view;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.manager.dto.ClassFileDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.utils.remote.RemoteJob;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;

import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.tools.FileUtils;
import com.tools.HttpUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.io.File;

/**
 * A teacher publishes a micro lesson: he picks a video (UIhelper.startTakeVideo, request 0), names
 * it and uploads it. The upload is queued on the RemoteManager as a ClassFileDTO with action
 * "upload" and model 1 (its progress is UploadWeikeView's, which opens in place of this screen).
 * While an earlier upload runs, this screen goes straight to UploadWeikeView.
 */
public class PublishWeike extends FoxIocActivity {

	private static final int REQUEST_VIDEO = 0;

	@ViewInject(id = R.id.publish_weike_thumb)
	private ImageView thumbView;
	@ViewInject(id = R.id.publish_weike_hint)
	private TextView hintText;
	@ViewInject(id = R.id.publish_weike_name)
	private EditText nameInput;

	@Inject
	private HttpUtils httpUtils;

	private AppContext appContext;
	private String videoPath;
	/**
	 * Thumbnail of the chosen video. It is null before a pick or when none can be made, and it is
	 * handed to the application on upload.
	 */
	private Bitmap thumb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = AppContext.getInstance();
		if (appContext.getUploadWeikeState() == 0) {
			// an upload is still running: show its progress
			UIhelper.toUploadWeikeView(this);
			return;
		}
		setContentView(R.layout.publish_weike);

		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.publish_weike_title);
		TextView upload = headerView.getOperateTextView();
		upload.setVisibility(View.VISIBLE);
		upload.setText(R.string.weike_upload);
		upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upload();
			}
		});

		thumbView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIhelper.startTakeVideo(PublishWeike.this);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or one without a uri, leaves the previous choice as it was.
		if (requestCode == REQUEST_VIDEO && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			String path = toPath(data.getData());
			// A path that can't be resolved or no longer exists is refused, and the earlier video
			// stays chosen.
			if (path == null || !new File(path).exists()) {
				FoxToast.showWarning(this, R.string.ex_file_not_found, Toast.LENGTH_SHORT);
				return;
			}
			videoPath = path;
			// When no thumbnail can be made, thumb becomes null but the view keeps showing the
			// earlier picture.
			thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
			if (thumb != null) {
				thumbView.setImageBitmap(thumb);
			}
			File file = new File(path);
			hintText.setText(file.getName() + "  " + FileUtils.formatFileSize(file.length()));
			// A name typed before picking is kept. Otherwise the file name without its last
			// extension is offered: lesson.v2.mp4 gives lesson.v2, while .hidden stays .hidden
			// because the dot must come after position 0.
			if (nameInput.getText().length() == 0) {
				String name = file.getName();
				int dot = name.lastIndexOf('.');
				nameInput.setText(dot > 0 ? name.substring(0, dot) : name);
			}
		}
	}

	/**
	 * The file path of a picked video: a file uri's path, or the media store's path of a content
	 * uri.
	 */
	private String toPath(Uri uri) {
		// File uris carry the path directly; any other uri is asked of the media store for its
		// DATA column.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, new String[] {MediaStore.Video.Media.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			// not a media store uri
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// null tells onActivityResult the video can't be used.
		return null;
	}

	private void upload() {
		if (videoPath == null) {
			FoxToast.showWarning(this, R.string.weike_choose_video, Toast.LENGTH_SHORT);
			return;
		}
		String name = nameInput.getText().toString().trim();
		if (name.length() == 0) {
			FoxToast.showWarning(this, R.string.weike_name_empty, Toast.LENGTH_SHORT);
			return;
		}
		File video = new File(videoPath);
		String uid = appContext.getHost().getId();
		ClassFileDTO dto = new ClassFileDTO();
		// A fresh UUID per upload, so each queued job has its own id.
		dto.setId(StringUtils.getUUID());
		dto.setUid(uid);
		dto.setName(name);
		dto.setResName(name);
		dto.setSuffix(FileUtils.getExt(video.getName()));
		dto.setSize(video.length());
		dto.setFilePath(video.getAbsolutePath());
		// Ends with a separator, so appending saveName gives the same path as filePath.
		dto.setSavePath(video.getParent() + File.separator);
		dto.setSaveName(video.getName());
		// Seconds since the epoch, as a string.
		dto.setDateline(String.valueOf(System.currentTimeMillis() / 1000));
		dto.setUrl(Constants.buildUpLoadWeikeUrl(httpUtils.getHost(), uid));
		dto.setAction(RemoteJob.ACTION_UPLOAD);
		dto.setModelId(RemoteJob.WEIKE_ID);
		appContext.getRemoteManager().remoteLoad(dto);
		// The thumbnail is passed on through the application and may be null.
		appContext.setTempBm(thumb);
		UIhelper.toUploadWeikeView(this);
	}
}
