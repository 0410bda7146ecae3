/*
 * Plays one voice clip at a time on a single MediaPlayer, driven only by start intents.
 * onStartCommand reads the op and either hands the clip to play, pauses in place, or stops the
 * service, whose onDestroy releases the player. The fields player, prepared, itemId and path are
 * the one shared state: play replaces them, the player's callbacks and release read or clear them,
 * and report always sends the current itemId and path. Playback is asynchronous: prepareAsync
 * returns at once, and the prepared listener later starts the sound and reports PLAYING.
 */
package cn.com.belterix.clover.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.model.MediaState;

import com.lidroid.xutils.util.LogUtils;

import java.io.IOException;

/**
 * Plays a tweet's voice (AppContext.startAudioService): the extra key_audios_op says what to do
 * with the clip key_audios_path of the tweet key_audios_item_id. Each change is told to the
 * tweet (AppContext.changeTweetItemMediaState) and to the audio listeners
 * (AppContext.audioListenerExecute, with the OP_ value of what happened).
 */
public class AudioService extends Service {

    public static final String KEY_OP = "key_audios_op";
    public static final String KEY_ITEM_ID = "key_audios_item_id";
    public static final String KEY_PATH = "key_audios_path";

    /** Play the clip, or go on with it when it is paused. */
    public static final int OP_PLAY = 0;
    public static final int OP_PAUSE = 1;
    public static final int OP_STOP = 2;

    /**
     * Non-null from play until release; prepared is true only between onPrepared and the next
     * release.
     */
    private MediaPlayer player;
    private String itemId;
    private String path;
    private boolean prepared;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start with no intent or no extras names neither op nor clip, so it does nothing.
        if (intent == null || intent.getExtras() == null) {
            return START_NOT_STICKY;
        }
        // A missing op counts as OP_PLAY, and the default branch below also sends any unknown op
        // value to play.
        int op = intent.getIntExtra(KEY_OP, OP_PLAY);
        String id = intent.getStringExtra(KEY_ITEM_ID);
        String clip = intent.getStringExtra(KEY_PATH);
        switch (op) {
            case OP_PAUSE:
                // A pause while the clip is still loading, or already paused, does nothing and
                // reports nothing.
                if (player != null && prepared && player.isPlaying()) {
                    player.pause();
                    report(OP_PAUSE, MediaState.PAUSE);
                }
                break;
            case OP_STOP:
                // Stopping ends the service; onDestroy then releases the player and reports STOP.
                stopSelf();
                break;
            default:
                play(id, clip);
                break;
        }
        return START_NOT_STICKY;
    }

    private void play(String id, String clip) {
        // Only the same clip, prepared and paused, is resumed; any other request restarts from
        // scratch. Example: with "a.amr" paused, playing "a.amr" resumes it, while playing "b.amr"
        // releases the player and loads the new clip.
        if (player != null && prepared && clip != null && clip.equals(path) && !player.isPlaying()) {
            player.start();
            report(OP_PLAY, MediaState.PLAYING);
            return;
        }
        // The player is released before itemId and path change, so the STOP of the old clip is
        // reported with the old item's id and path.
        release(true);
        itemId = id;
        path = clip;
        // A null clip only stops what was playing.
        if (clip == null) {
            return;
        }
        player = new MediaPlayer();
        prepared = false;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // The sound starts here, not in play, because a MediaPlayer can only start once it
                // is prepared.
                mp.start();
                report(OP_PLAY, MediaState.PLAYING);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A clip that plays to its end is released and reported as stopped, so the next
                // play of it loads it again.
                release(true);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtils.e("voice " + path + " cannot be played: " + what + "/" + extra);
                release(true);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            player.setDataSource(clip);
            // LOADING is reported only after setDataSource has accepted the clip; a clip that
            // cannot be read reports only STOP.
            report(OP_PLAY, MediaState.LOADING);
            player.prepareAsync();
        } catch (IOException e) {
            LogUtils.e("voice " + clip + " cannot be read: " + e.getMessage());
            release(true);
        } catch (IllegalStateException e) {
            LogUtils.e("voice " + clip + " cannot be played: " + e.getMessage());
            release(true);
        }
    }

    /**
     * Ends the current clip; reported as stopped when told to.
     */
    private void release(boolean report) {
        if (player != null) {
            player.release();
            player = null;
            prepared = false;
            if (report) {
                report(OP_STOP, MediaState.STOP);
            }
        }
    }

    private void report(int op, MediaState state) {
        AppContext app = AppContext.getInstance();
        app.changeTweetItemMediaState(path, itemId, state);
        app.audioListenerExecute(op, itemId, path);
    }

    @Override
    public void onDestroy() {
        // Releasing here covers both OP_STOP and the system ending the service.
        release(true);
        super.onDestroy();
    }
}
