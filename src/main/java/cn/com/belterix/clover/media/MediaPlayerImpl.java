/*
 * Plays one bound audio item through Android's MediaPlayer, downloading it first when no local
 * file exists. play() works out the local path with audioFileIsExit. If the file is there, it
 * builds or reuses an InternalMediaPlayer tagged with the item and starts it. If not,
 * prepareAndPlay starts a download, and on success a message to VoiceHandler calls play() again.
 * While playing, mUpdateTimeTask reports the position to the listener once a second through the
 * same handler. cleanMedia stops and releases the player and runs on stop, on completion and on a
 * switch to another item.
 */
package cn.com.belterix.clover.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.MediaDownloadManager;
import cn.com.belterix.clover.manager.utils.Constants;

import com.ioc.bean.BeanFactory;
import com.ioc.xmlbeanfactory.XmlBeanFactory;
import com.lidroid.xutils.util.LogUtils;
import com.media.FoxAudio;
import com.media.FoxMedia;
import com.tools.HttpUtils;
import com.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * @description 对系统的MediaPlayer的媒体播放的二次封装
 */
public class MediaPlayerImpl<T extends MediaSource> implements FleafMediaPlayer<T> {
	
	/**
	 * Maps media id to the item bound when its download began. The entry is removed on success or
	 * when the file already exists, and is read on failure to find which item to report.
	 */
	private Map<String, T> downloadHistory = new HashMap<String, T>();

	/**
	 * Null when no player is prepared; its own item field records which bound item it was built
	 * for, so play() can detect a switch.
	 */
	private MediaPlayerImpl<T>.InternalMediaPlayer mCurrentMediaPlayer;

	private MediaplayerListener<T> mPlayerListener;

	/**
	 * Created in the constructor, so it uses the Looper of the constructing thread, and download
	 * callbacks come back to play() on that thread.
	 */
	private VoiceHandler mHandler;
	
	private static final int VIEW_STATE_VOICE_DOWNLOAD_SUCCESS = 0;
	private static final int VIEW_STATE_VOICE_DOWNLOAD_FAILED = 1;
	
	/**
	 * Shared by all instances; httpUtils supplies the host used to build each audio URL.
	 */
	private static BeanFactory beanFactory = null;
	private static HttpUtils httpUtils = null;
	
	static {
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory("beans.xml", AppContext.getInstance());
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}
	}

	public MediaPlayerImpl() {
		// The field initializer for manager runs before this constructor body, so manager is
		// already set here.
		manager.setOnFileDownloadListener(null).setOnFileSaveListener(null);
		mHandler = new VoiceHandler(this);
	}

	/**
	 * Reschedules itself every 1000 ms only while a listener is set, reporting whole seconds, e.g.
	 * 65400 ms becomes 65.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			if (mPlayerListener != null) {
				if (mCurrentMediaPlayer != null) {
					mPlayerListener.onVoiceProgress(mCurrentMediaPlayer
							.getCurrentPosition() / 1000);
				}
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	private MediaDownloadManager manager = MediaDownloadManager.getInstance(AppContext.getInstance());

	private FoxAudio audio;

	/**
	 * the voice item beaning to the media item,it can operate a lot of state .
	 */
	private T item;

	@Override
	public void bindAudioSource(T itemBean) {
		// Binding does not touch the current player; play() notices the changed item. A null item
		// leaves audio at its previous value.
		item = itemBean;
		if(item!=null){
			audio = itemBean.getAudioSource();
		}
	}
	
	@Override
	public T getBindedAudioSource() {
		return item;
	}
	
	private void prepareAndPlay(){
		if(mPlayerListener!=null){
			mPlayerListener.onVoicePrepare();
		}
		audio.setUrl(  Constants.buildAudioUrl(httpUtils.getHost(), audio)  );
		manager.setOnMediaDownloadListener(new MediaDownloadManager.OnVoiceDownloadListener<FoxMedia>() {

			@Override
			public void onMediaDownloaded(FoxMedia media) {
				// Posting to mHandler runs play() on the handler's thread, where the file check
				// now succeeds.
				downloadHistory.remove(media.getId());
				Message msg = new Message();
				msg.obj = media;
				msg.what = VIEW_STATE_VOICE_DOWNLOAD_SUCCESS;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onMediaAlreadyExist(FoxMedia audio) {
				// Only clears the entry; no message is posted, so playback is not retried from
				// here.
				downloadHistory.remove(audio.getId());
			}

			@Override
			public void onVoiceDownloadFailed(FoxMedia media) {
				// Failure is reported only if an item was recorded for this id.
				T item = downloadHistory.get(media.getId());
				if (item != null) {
					Message msg = new Message();
					msg.obj = item;
					msg.what = VIEW_STATE_VOICE_DOWNLOAD_FAILED;
					mHandler.sendMessage(msg);
				}
			}
		});
		manager.download(audio);
		// Stores the item bound at the moment the download is requested.
		downloadHistory.put(audio.getId(), item);
	}

	@Override
	public void play() {
		if (audio == null) {			
			LogUtils.e("voice resources is null");
		} else {
			// Besides checking, this rewrites the file name and uri on audio, and build() later
			// reads that uri, so it must run first.
			if (audioFileIsExit(audio)) {
				if (mPlayerListener != null) {
					mPlayerListener.onVoiceStart();
				}
				if (mCurrentMediaPlayer == null) {
					mCurrentMediaPlayer = build(item);
				}

				// A player built for another item is stopped, with onVoiceStop for the old item,
				// and replaced. build can return null, hence the null checks.
				if (mCurrentMediaPlayer != null&&item != mCurrentMediaPlayer.item) {
					cleanMedia(mCurrentMediaPlayer.item);
					mCurrentMediaPlayer = build(item);
				}

				if (mCurrentMediaPlayer != null
						&& !mCurrentMediaPlayer.isPlaying()) {
					// Removing first keeps a single progress task queued; the first report comes
					// after one second.
					mHandler.removeCallbacks(mUpdateTimeTask);
					mHandler.postDelayed(mUpdateTimeTask, 1000);
					mCurrentMediaPlayer.start();
				}
			} else
			{
				prepareAndPlay();
			}	
		}
	}

	/**
	 * MediaPlayer that remembers the item it was built for.
	 */
	private class InternalMediaPlayer extends MediaPlayer {
		private T item;
	}
	
	/**
	 * Returns null when the item has no uri, after reporting a stream error and stopping. If
	 * prepare fails, the player is released and null is returned after reporting the failure.
	 */
	private InternalMediaPlayer build(T item) {
		InternalMediaPlayer mediaPlayer = new InternalMediaPlayer();

		String path = item.getAudioSource().getUri();
		
		if (StringUtils.isEmpty(path)) {
			if (mPlayerListener != null) {
				mPlayerListener.onVoiceStreamError();
			}
			// Releases any current player and reports onVoiceStop for the bound item.
			stop();
			return null;
		} else {
			mediaPlayer.item = item;
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer arg0) {
							// Releases the player on completion, so the next play() builds a fresh
							// one.
							stop();
						}
					});
			try {
				mediaPlayer.setDataSource(item.getAudioSource().getUri());
				// Blocks until the player is ready, so start() can follow directly in play().
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer.release();
				notifyVoicePlayFailed(item);
				return null;
			}
			return mediaPlayer;
		}
	}

	/**
	 * False when no player exists.
	 */
	@Override
	public boolean isPlaying() {
		return mCurrentMediaPlayer == null ? false : mCurrentMediaPlayer
				.isPlaying();
	}

	@Override
	public void stop() {
		cleanMedia(item);
	}

	@Override
	public void pause() {
		// Pausing keeps the player, so a later play() on the same item resumes it and reposts the
		// progress task.
		if (mCurrentMediaPlayer != null && mCurrentMediaPlayer.isPlaying()) {
			mCurrentMediaPlayer.pause();
			mHandler.removeCallbacks(mUpdateTimeTask);
			if (mPlayerListener != null) {
				mPlayerListener.onVoicePause();
			}

		}

	}

	@Override
	public void next() {

	}

	@Override
	public void prev() {

	}

	@Override
	public void forward(int time) {
		// Offsets are in milliseconds, e.g. 30000 + 5000 seeks to 35000; rewind subtracts, so
		// 30000 - 5000 gives 25000.
		mCurrentMediaPlayer.seekTo(mCurrentMediaPlayer.getCurrentPosition()
				+ time);

	}

	@Override
	public void rewind(int time) {
		mCurrentMediaPlayer.seekTo(mCurrentMediaPlayer.getCurrentPosition()
				- time);

	}

	/**
	 * stop() can throw IllegalStateException in some player states. It is only logged, and the
	 * finally block still reports the stop, releases the player and clears the field.
	 */
	private void cleanMedia(T item) {
		mHandler.removeCallbacks(mUpdateTimeTask);
		if (mCurrentMediaPlayer != null) {
			try {
				mCurrentMediaPlayer.stop();
			} catch (IllegalStateException e) {
				LogUtils.e(e.getMessage());
			} finally {
				if (mPlayerListener != null) {
					mPlayerListener.onVoiceStop(item);
				}
				mCurrentMediaPlayer.release();
				mCurrentMediaPlayer = null;
			}

		}
	}

	/**
	 * Sends onVoiceStop and then onVoiceStreamError, both only when a listener is set.
	 */
	private void notifyVoicePlayFailed(T obj) {
		if (mPlayerListener != null) {
			mPlayerListener.onVoiceStop(obj);
			mPlayerListener.onVoiceStreamError();
		}
	}

	@Override
	public void setListener(MediaplayerListener<T> mediaplayerListener) {
		this.mPlayerListener = mediaplayerListener;
	}

	/**
	 * Builds the name as base plus suffix, with the dot added when missing. For example, "a.mp3"
	 * with suffix "amr" becomes "a.amr". A name with more than one dot keeps all parts and gets
	 * the suffix appended unless it already ends with it.
	 */
	private boolean audioFileIsExit(FoxMedia foxMedia) {
		String currentFileSavePath = foxMedia.getFilePath();
		String currentFileSaveName = foxMedia.getFileName();

		if(StringUtils.isEmpty(currentFileSaveName)){
			// An empty file name falls back to the media id.
			currentFileSaveName = foxMedia.getId();
		}
		String[] strs = currentFileSaveName.split("[.]");
		if(strs!=null&&strs.length==2){
			
			if(foxMedia.suffix.startsWith(".")){
				currentFileSaveName = new StringBuilder(strs[0])
				.append(foxMedia.suffix).toString();
			} else{
				currentFileSaveName = new StringBuilder(strs[0])
				.append(".").append(foxMedia.suffix).toString();
			}
			
		} else if(!currentFileSaveName.endsWith(foxMedia.suffix.startsWith(".") ? foxMedia.suffix : "." + foxMedia.suffix)){
			
			if(foxMedia.suffix.startsWith(".")){
				currentFileSaveName = new StringBuilder(currentFileSaveName)
						.append(foxMedia.suffix).toString();
			} else{
				currentFileSaveName = new StringBuilder(currentFileSaveName)
						.append(".").append(foxMedia.suffix).toString();
			}
			
		}
		
		
		foxMedia.setFileName(currentFileSaveName);
		// The path is joined straight to the name with no separator added, e.g. "/sdcard/voice/" +
		// "a.amr" gives "/sdcard/voice/a.amr".
		foxMedia.setUri(new StringBuilder(String.valueOf(currentFileSavePath)).append(foxMedia.getFileName()).toString());

		File file = new File(foxMedia.getUri());
		return file.exists();
	}
	
	
	/**
	 * Reaches the player only through a WeakReference; messages that arrive after it has been
	 * collected are ignored.
	 */
	private static class VoiceHandler extends Handler {

		WeakReference<MediaPlayerImpl> mediaImplReference;

		public VoiceHandler(MediaPlayerImpl mediaImpl) {
			mediaImplReference = new WeakReference<MediaPlayerImpl>(mediaImpl);
		}

		@Override
		public void handleMessage(Message msg) {
			MediaPlayerImpl mMediaPlay = mediaImplReference.get();
			if (mMediaPlay != null) {
				switch (msg.what) {
				case VIEW_STATE_VOICE_DOWNLOAD_SUCCESS:
					if (mMediaPlay != null) {
						mMediaPlay.play();
					}
					break;
				case VIEW_STATE_VOICE_DOWNLOAD_FAILED:
					if (msg.obj != null && mMediaPlay != null) {
						// The raw-typed reference needs the cast; obj is the item taken from
						// downloadHistory.
						mMediaPlay.notifyVoicePlayFailed((MediaSource)msg.obj);
					}
					break;
				default:
					break;
				}

			}
		}

	}
	
}
