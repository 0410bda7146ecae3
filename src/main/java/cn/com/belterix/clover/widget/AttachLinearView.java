/*
 * Builds one row per homework attachment inside a supplied LinearLayout, each showing a type icon,
 * a name and a formatted size, and downloads and opens an attachment when its row is tapped.
 * create must follow construction, and setExpandSupport must come before create if collapsing is
 * wanted, since create stores the icon size and HTTP host and builds the first rows; expand then
 * toggles between all rows and the first two. A tap posts ATTACH_LOADING to the caller's handler,
 * resolves a download URL and local path, and passes the media to the shared download manager,
 * whose callbacks open the file. Audio plays in an internal MediaPlayer behind a dialog, and other
 * files go to an external viewer. The mInterrupt flag decides whether a finished download is still
 * opened.
 */
package cn.com.belterix.clover.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.manager.MediaDownloadManager;
import cn.com.belterix.clover.manager.MediaDownloadManager.OnMediaDownloadListener;
import cn.com.belterix.clover.manager.homeworkdto.HomeWorkAttachDTO;
import cn.com.belterix.clover.manager.utils.Constants;

import com.media.FoxMedia;
import com.tools.FileUtils;
import com.tools.HttpUtils;
import com.tools.PhoneUtils;
import com.utils.CollectionUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AttachLinearView {
	/**
	 * Message codes posted to the caller's Handler: LOADING when a row is tapped, LOADING_SUCCESS
	 * when a link opens or a download callback arrives.
	 */
	public static final int ATTACH_LOADING = -1000;
	public static final int ATTACH_LOADING_SUCCESS = -1001;
	
	private MediaPlayer mediaPlayer;
	
	private Dialog audioDialog;
	
	/**
	 * URI of the audio attachment last passed to openAttachFile; playAudio plays from it.
	 */
	private String attachmentPath;
	private int mAttachIconSize;
	private HttpUtils mHttpUtils;
	private Context mContext;
	private Handler mHandler;
	private LoadingDialog dialogLoading;

	private ArrayList<HomeWorkAttachDTO> mAttachs;
	/**
	 * Set true on each tap and cleared by interrupt(false) or by dismissing the audio dialog; a
	 * download that completes while it is false is not opened.
	 */
	private boolean mInterrupt; // 是否打断操作
	private LinearLayout mAttachLayout;
	private FoxMedia currFile;
	private MediaDownloadManager mediaDownloadManager;
	/**
	 * Used for runOnUiThread and as the audio dialog's owner, so setActivity must be called before
	 * any audio attachment is opened.
	 */
	private Activity act;
	/**
	 * True when the next expand() shows every row, false when it collapses to two; it starts true
	 * to match the collapsed rows init builds when expand support is on.
	 */
	private boolean flag = true;
	/**
	 * Read only by init, so it takes effect only if set before create.
	 */
	private boolean isExpandSupport = false;
	
	public AttachLinearView(Context context, Handler handler, ArrayList<HomeWorkAttachDTO> attachs, LinearLayout attachLayout) {
		mContext = context;
		mHandler = handler;
		mAttachs = attachs;
		mAttachLayout = attachLayout;
		dialogLoading = new LoadingDialog(mContext);
		dialogLoading.setCanceledOnTouchOutside(false);
		// Each tap registers a new download listener on this shared manager before starting its
		// download.
		mediaDownloadManager = MediaDownloadManager.getInstance(mContext);
	}
	
	/**
	 * 是否支持展开与收缩功能
	 * @param isExpandSupport
	 */
	public void setExpandSupport(boolean isExpandSupport){
		this.isExpandSupport = isExpandSupport;
	}

	/**
	 * 展开与收缩
	 */
	public void expand(){
		int attachSize;
		// With 5 attachments, the first call shows 5 rows, the second 2 and the third 5 again.
		if(flag){
			attachSize = mAttachs.size();
			fillView(attachSize);
		}else{
			// Collapsing keeps at most two rows; with one attachment it keeps that one.
			if(mAttachs.size() > 2){
				attachSize = 2;
			}else{
				attachSize = mAttachs.size();
			}
			fillView(attachSize);
		}
		flag = !flag;
	}
	
	public void setActivity(Activity act) {
		this.act = act;
	}
	
	/**
	 * Stores the icon size used by fillView and the HTTP helper whose host builds download URLs,
	 * then builds the first rows.
	 */
	public void create(HttpUtils httpUtils, int attachIconSize) {
		mHttpUtils = httpUtils;
		mAttachIconSize = attachIconSize;
		init();
	}

	private void fillView(int size){
		// Rows are rebuilt from scratch each call, so toggling never duplicates them; size must
		// not exceed the attachment count.
		mAttachLayout.removeAllViews();
		for (int i = 0; i < size; i++) {
			String fileType = mAttachs.get(i).getSuffix();
			if (!StringUtils.isEmpty(fileType)) {
				// Lowercased so the icon lookup ignores case, e.g. "PDF" becomes "pdf"; an empty
				// suffix is passed on unchanged.
				fileType = fileType.toLowerCase(Locale.getDefault());
			}
			
			RelativeLayout childLayout = new RelativeLayout(mContext);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			childLayout.setLayoutParams(layoutParams);

			ImageView attachIcon = new ImageView(mContext);
			RelativeLayout.LayoutParams attachIconParams = new RelativeLayout.LayoutParams(
					mAttachIconSize, mAttachIconSize);
			// Ids i+1 and i+1000 let the name be placed with RIGHT_OF the icon and LEFT_OF the
			// size, leaving it the space between them.
			attachIcon.setId(i + 1);
			attachIconParams.setMargins(15, 5, 0, 0);

			attachIcon.setLayoutParams(attachIconParams);

			TextView attachFileSize = new TextView(mContext);
			attachFileSize.setId(i + 1000);
			attachFileSize.setTextColor(Color.BLACK);

			RelativeLayout.LayoutParams attachFileSizeParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			attachFileSizeParams.setMargins(0, 0, 10, 0);

			attachFileSizeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			attachFileSizeParams.addRule(RelativeLayout.CENTER_VERTICAL);

			// An empty size string is shown as 0; a size that is not a whole number makes
			// Long.valueOf throw NumberFormatException.
			attachFileSize.setText(""
					+ FileUtils.formatFileSize(Long.valueOf(!StringUtils.isEmpty(mAttachs.get(i).getSize()) ? mAttachs.get(i).getSize() : "0")));
			attachFileSize.setLayoutParams(attachFileSizeParams);

			TextView attachName = new TextView(mContext);
			attachName.setSingleLine(true);
			attachName.setEllipsize(TextUtils.TruncateAt.END);
			attachName.setTextColor(Color.BLACK);
			attachName.setMaxEms(14);

			RelativeLayout.LayoutParams attachNameParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			attachNameParams.addRule(RelativeLayout.RIGHT_OF, attachIcon.getId());
			attachNameParams.addRule(RelativeLayout.LEFT_OF, attachFileSize.getId());

			attachNameParams.setMargins(10, 0, 0, 0);
			attachNameParams.addRule(RelativeLayout.CENTER_VERTICAL);
			attachName.setLayoutParams(attachNameParams);

			attachIcon.setImageBitmap(UIhelper.getFileBm(mContext, fileType));

			View line = new View(mContext);
			RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 1);
			lineParams.setMargins(10, 5, 10, 5);
			// The divider is placed under the icon, so the row's height follows the icon.
			lineParams.addRule(RelativeLayout.BELOW, attachIcon.getId());

			line.setLayoutParams(lineParams);
			childLayout.addView(attachIcon);

			// A missing name is written back into the DTO as the current time in milliseconds, so
			// later redraws and taps reuse the same generated name, shown with a dot and the
			// suffix.
			if (StringUtils.isEmpty(mAttachs.get(i).getResourceName())) {
				mAttachs.get(i).setResourceName(new Date().getTime() + "");
				attachName.setText(mAttachs.get(i).getResourceName() + "." + mAttachs.get(i).getSuffix());
			} else {
				String suffix = "." + mAttachs.get(i).getSuffix();
				String resourceName = mAttachs.get(i).getResourceName();
				// Avoids doubling the extension: "report.doc" with suffix "doc" is shown as is,
				// while "report" becomes "report.doc".
				if (resourceName != null && resourceName.endsWith(suffix)) {
					attachName.setText(resourceName);
				} else {
					attachName.setText(resourceName + suffix);
				}
			}

			childLayout.addView(attachName);
			childLayout.addView(attachFileSize);
			childLayout.addView(line);
			// The tag carries the list index the click listener uses to find this row's
			// attachment.
			childLayout.setTag(i);

			childLayout.setOnClickListener(new mAttachOnClickListener());
			mAttachLayout.addView(childLayout);
		}
	}
	
	
	private void init() {
		if (!CollectionUtils.isEmpty(mAttachs)) {
			// With expand support on and 5 attachments only 2 rows appear at first; without it all
			// 5 do. A null or empty list builds no rows.
			int attachSize = isExpandSupport?Math.min(mAttachs.size(), 2):mAttachs.size();
			fillView(attachSize);
		}
	}


	/**
	 * 点击事件
	 */
	class mAttachOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Posted before any work; for downloaded files the success message is sent later, from
			// openAttachFile.
			mHandler.sendEmptyMessage(ATTACH_LOADING);
			// Arms opening for this tap; if interrupt(false) is called before the download
			// finishes, the file is fetched but not opened.
			mInterrupt = true;
			if (mAttachs != null) {
				int position = (Integer) v.getTag();
				HomeWorkAttachDTO attach = mAttachs.get(position);
				// For links the suffix field holds the target URL and the resource name is the
				// page title.
				if ("link".equals(attach.getFileType())) {
					UIhelper.goToWebView(mContext, attach.getSuffix(),
							attach.getResourceName());
					mHandler.sendEmptyMessage(ATTACH_LOADING_SUCCESS);
				} else {
					currFile = attach.toFoxMedia();
					// The local file is named after the attachment id, so the same attachment
					// always maps to the same file name.
					currFile.setFileName(attach.getId());
					if ("audio".equals(attach.getFileType())) {
						currFile.setFilePath(Constants.buildAudioPath());
						// WMA audio is fetched from its transcoded path on the VFS base URL and
						// relabelled mp3; this needs mContext to be the AppContext, or the cast
						// throws.
						if ("wma".equalsIgnoreCase(attach.getSuffix())) {
							currFile.setUrl(((AppContext)mContext).getVfsUrl()+attach.getTransPath());
							currFile.setSuffix("mp3");
						} else {
							// The cast needs currFile.obj to hold a String or null.
							currFile.setUrl(Constants.buildAudioUrl(
									mHttpUtils.getHost(), (String) currFile.obj));
						}
					} else {
						currFile.setFilePath(Constants.buildFilePath());
						currFile.setUrl(Constants.buildFileUrl(
								mHttpUtils.getHost(), (String) currFile.obj));
					}
					// Both callbacks open the file, whether it was just downloaded or was already
					// present.
					mediaDownloadManager
							.setOnMediaDownloadListener(new OnMediaDownloadListener<FoxMedia>() {
								@Override
								public void onMediaDownloaded(FoxMedia foxMedia) {
									openAttachFile(foxMedia);
								}

								@Override
								public void onMediaAlreadyExist(
										FoxMedia foxMedia) {
									openAttachFile(foxMedia);
								}
							});
					mediaDownloadManager.download(currFile);
				}
			}
		}
	}

	/**
	 * 打开附件
	 * 
	 * @param foxMedia
	 */
	private void openAttachFile(FoxMedia foxMedia) {
		// Sent first so the host leaves its loading state even when mInterrupt stops the open.
		mHandler.sendEmptyMessage(ATTACH_LOADING_SUCCESS);
		if (mInterrupt) {
			// The suffix match is case-sensitive; a converted WMA arrives here as mp3.
			if ("amr".equals(foxMedia.getSuffix()) || "mp3".equals(foxMedia.getSuffix()) ||
					"wav".equals(foxMedia.getSuffix()) || "wma".equals(foxMedia.getSuffix())) {
				this.attachmentPath = foxMedia.getUri();
				// Dialog and playback are posted to the UI thread through act.
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showAudioDialog();
						playAudio();
					}
				});
			} else {
				// Other types go to an external viewer; a missing file or no matching app shows a
				// short warning instead.
				try {
					FileUtils.openFile(foxMedia.getUri(), mContext);
				} catch (FileNotFoundException e) {
					FoxToast.showWarning(mContext, R.string.ex_file_not_found, Toast.LENGTH_SHORT);
				} catch (ActivityNotFoundException e) {
					FoxToast.showWarning(mContext, R.string.ex_file_not_open, Toast.LENGTH_SHORT);
				}
			}
		}
	}

	/**
	 * 播放音频文件
	 */
	private void playAudio() {
		// The player is created once and reused, and its listeners close the dialog when playback
		// completes or fails.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopAudio();
					if (audioDialog != null) {
						audioDialog.dismiss();
					}
				}
			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (audioDialog != null) {
						audioDialog.dismiss();
					}
					// Returning false makes MediaPlayer also invoke the completion listener, which
					// stops the player.
					return false;
				}
			});
		}
		// Acts as a toggle: a call while audio is playing stops it instead of restarting it.
		if (mediaPlayer.isPlaying()) {
			stopAudio();
		} else {
			try {
				// reset returns the reused player to its idle state so a new source can be set
				// after an earlier play.
				mediaPlayer.reset();
				PhoneUtils.playAudio(mediaPlayer, attachmentPath);
			} catch (IllegalArgumentException e) {
				stopAudio();
				e.printStackTrace();
			} catch (SecurityException e) {
				stopAudio();
				e.printStackTrace();
			} catch (IllegalStateException e) {
				stopAudio();
				e.printStackTrace();
			} catch (IOException e) {
				// An IO failure is treated as a broken audio file: a warning is shown and the
				// dialog closed.
				FoxToast.showWarning(mContext, R.string.ex_audio_is_broken,Toast.LENGTH_SHORT);
				if (audioDialog != null) {
					audioDialog.dismiss();
				}
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing before the first playback; the player is stopped but kept for reuse.
	 */
	public void stopAudio() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
	}
	
	public void interrupt(boolean boo){
		this.mInterrupt = boo;
	}
	
	private void showAudioDialog(){
		// The dialog is built once, while its button and dismiss listeners are attached again on
		// every show.
		if (audioDialog == null) {
			audioDialog = new Dialog(act, R.style.Updatedialog);
			audioDialog.setContentView(R.layout.dialog_playing_attach_audio);
			audioDialog.setCanceledOnTouchOutside(false);
		}
		audioDialog.findViewById(R.id.btn_dialog_playing_audio_stop).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				audioDialog.dismiss();
			}
		});
		// Every dismissal, whether from the stop button, completion or an error, clears mInterrupt
		// and stops playback.
		audioDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mInterrupt = false;
				stopAudio();
			}
		});
		audioDialog.show();
	}
	
}
