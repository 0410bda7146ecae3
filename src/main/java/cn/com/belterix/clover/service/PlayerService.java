/*
 * Runs a TweetItem media player inside an Android service and relays the player's events to
 * listeners held by AppContext. onCreate builds the player, attaches a forwarding listener, pauses
 * playback on phone calls and publishes the player through AppContext so other code can reach it.
 * Start intents either stop the service, or sync the current audio source and then start playback.
 * onDestroy removes the AppContext link and the call listener.
 */
package cn.com.belterix.clover.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.media.FleafMediaPlayer;
import cn.com.belterix.clover.media.MediaPlayerImpl;
import cn.com.belterix.clover.media.MediaplayerListener;
import cn.com.belterix.clover.model.TweetItem;

import java.util.List;

public class PlayerService extends Service {

	public static final String ACTION_PLAY = "play";
	public static final String ACTION_STOP = "stop";
	public static final String ACTION_BIND_LISTENER = "bind_listener";
	private FleafMediaPlayer<TweetItem> mediaPlayer;
	private List<MediaplayerListener<TweetItem>> mRemoteListeners;
	private TelephonyManager mTelephonyManager;
	private PhoneStateListener mPhoneStateListener;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mediaPlayer = new MediaPlayerImpl<TweetItem>();
		mediaPlayer.setListener(mServiceListener);

		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Any state other than idle (ringing or off-hook) pauses playback; this listener never
		// resumes it when the call returns to idle.
		mPhoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				if(state != TelephonyManager.CALL_STATE_IDLE && mediaPlayer != null)
					mediaPlayer.pause();
			}
		};

		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// The remote listener list is read once here, and every forwarded event goes to whatever
		// list AppContext returned.
		AppContext.getInstance().setConcreteMediaPlayer(mediaPlayer);
		mRemoteListeners = AppContext.getInstance().getBindPlayerListener();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent arrives when the system recreates a sticky service after killing it, so
		// this falls back to the default return.
		if(intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		String action = intent.getAction();
		if(action.equals(ACTION_STOP)) {
			stopSelfResult(startId);
			// 2 is START_NOT_STICKY, so the system does not recreate the service after a stop
			// request.
			return 2;
		}

		// The source is synced for every action except stop, so an action other than play still
		// rebinds without playing.
		updateVoiceSources();

		if(action.equals(ACTION_PLAY)) {
			mediaPlayer.play();
			// 1 is START_STICKY: the system may restart the service while it is playing, and then
			// delivers a null intent.
			return 1;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void updateVoiceSources() {
		// The comparison is by identity, so the player rebinds only when AppContext hands back a
		// different object, and repeated play intents for the same source keep the current
		// binding.
		if(mediaPlayer.getBindedAudioSource() == AppContext.getInstance().getCurrentAudioSource())
			return;
		mediaPlayer.bindAudioSource(AppContext.getInstance().getCurrentAudioSource());
	}

	public void notifyVoiceStateChanged() {}

	@Override
	public void onDestroy() {
		// The shared reference is cleared first so other code cannot reach a stopped player.
		// Nulling the field makes the call listener skip pause if it still fires before it is
		// unregistered.
		AppContext.getInstance().setConcreteMediaPlayer(null);
		mediaPlayer.stop();
		mediaPlayer = null;
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/**
	 * Field initializers run at construction, before onCreate, so this listener already exists
	 * when setListener is called. Each callback forwards to every non-null remote listener. The
	 * two boolean callbacks ignore the listeners' results and always return false.
	 */
	private MediaplayerListener<TweetItem> mServiceListener = new MediaplayerListener<TweetItem>() {

		@Override
		public void onVoiceStreamError() {
			for(MediaplayerListener<TweetItem> l : mRemoteListeners) {
				if(l != null) {
					l.onVoiceStreamError();
				}
			}
		}

		@Override
		public void onVoiceStop(TweetItem audioObj) {
			for(MediaplayerListener<TweetItem> l : mRemoteListeners) {
				if(l != null) {
					l.onVoiceStop(audioObj);
				}
			}
		}

		@Override
		public boolean onVoiceStart() {
			for(MediaplayerListener<TweetItem> l : mRemoteListeners) {
				if(l != null) {
					l.onVoiceStart();
				}
			}
			return false;
		}

		@Override
		public void onVoiceProgress(int playedPos) {
			for(MediaplayerListener<TweetItem> l : mRemoteListeners) {
				if(l != null) {
					l.onVoiceProgress(playedPos);
				}
			}
		}

		@Override
		public boolean onVoicePrepare() {
			for(MediaplayerListener<TweetItem> l : mRemoteListeners) {
				if(l != null) {
					l.onVoicePrepare();
				}
			}
			return false;
		}

		@Override
		public void onVoicePause() {
			for(MediaplayerListener<TweetItem> l : mRemoteListeners) {
				if(l != null) {
					l.onVoicePause();
				}
			}
		}

		@Override
		public void onVoiceChanged() {
			for(MediaplayerListener<TweetItem> l : mRemoteListeners) {
				if(l != null) {
					l.onVoiceChanged();
				}
			}
		}
	};
}
