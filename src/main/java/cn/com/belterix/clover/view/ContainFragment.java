/*
 * Plays one lesson video and keeps the furthest known point in reachedSeconds. onPause records
 * that point and whether the video was playing. onPrepared seeks back to it and restarts playback
 * only if it had been playing, so coming back from the background resumes at the same spot.
 * Leaving through the header button or the back key runs finishWithResult once. That method stops
 * playback, saves the point on the app's executor under this viewing's uuid, and returns the point
 * to the caller.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.api.ClassRoomApi;
import cn.com.belterix.clover.album.api.ClassRoomApiImpl;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;

import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.lidroid.xutils.util.LogUtils;
import com.tools.HttpUtils;
import com.utils.StringUtils;
import com.melvirix.R;

/**
 * Plays one micro lesson (an Activity, despite the name). Extras: "MicroId" the lesson, "seconds"
 * where to start, "PubWeiKe" where it was opened from (1 school list, 2 public list, 3 viewing
 * history), "name" the title, "position" the opener's list position. On leaving, the point reached
 * is saved as the user's viewing history (ClassRoomApi.saveVideoPlayHistory) and the activity
 * answers result code 8 with "position" (as given, -1 when none) and "seconds" (the point
 * reached).
 */
public class ContainFragment extends FoxIocActivity {

	/**
	 * The caller checks for this result code; it is sent whether or not any of the video played.
	 */
	public static final int RESULT_PLAYED = 8;

	@ViewInject(id = R.id.weike_video)
	private VideoView videoView;
	@ViewInject(id = R.id.weike_loading)
	private ProgressBar loadingBar;

	@Inject
	private HttpUtils httpUtils;

	private String microId;
	private int startSeconds;
	private int position;
	private int reachedSeconds;
	/** One id per viewing, sent with every save of it. */
	private String uuid = StringUtils.getUUID();
	/**
	 * Set by the first finishWithResult call, so a second trigger (header button and then back)
	 * neither saves twice nor sets the result twice.
	 */
	private boolean finishing;
	/**
	 * Cleared by onPause when the video was paused by the user, so the next onPrepared seeks but
	 * keeps it paused.
	 */
	private boolean resumePlaying = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weike_player_layout);
		Bundle b = getIntent().getExtras();
		if (b == null || StringUtils.isEmpty(b.getString("MicroId"))) {
			finish();
			return;
		}
		microId = b.getString("MicroId");
		// A missing extra reads as 0, and a negative start is raised to 0.
		startSeconds = Math.max(0, b.getInt("seconds"));
		// Until playback reports a position, the start point is what gets saved and returned, so
		// leaving before the video is prepared hands back the given seconds unchanged.
		reachedSeconds = startSeconds;
		position = b.getInt("position", -1);

		HeaderView headerView = new HeaderView(this, ViewType.TWEET_WEIKE);
		headerView.onCreate(savedInstanceState);
		String name = b.getString("name");
		if (!StringUtils.isEmpty(name)) {
			headerView.setTitle(name);
		} else {
			// With no name given, a start from viewing history (3) gets the history title and
			// every other source gets the publish title.
			headerView.setTitle(b.getInt("PubWeiKe") == 3 ? R.string.view_history : R.string.publish_weike);
		}
		headerView.setOnButtonClickListener(new HeaderView.OnButtonClickListener() {
			@Override
			public boolean onClick(View v) {
				finishWithResult();
				return true;
			}
		});

		videoView.setMediaController(new MediaController(this));
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				loadingBar.setVisibility(View.GONE);
				// Uses reachedSeconds rather than startSeconds, so a later preparation resumes
				// from the latest recorded point. Seconds become milliseconds here: 75 seeks to
				// 75000.
				if (reachedSeconds > 0) {
					videoView.seekTo(reachedSeconds * 1000);
				}
				if (resumePlaying) {
					videoView.start();
				}
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// At the end, the point reached is the full length: a duration of 300000 ms
				// records 300.
				reachedSeconds = videoView.getDuration() / 1000;
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				loadingBar.setVisibility(View.GONE);
				FoxToast.showWarning(ContainFragment.this, R.string.weike_play_error, Toast.LENGTH_SHORT);
				// Returning true marks the error as handled, so the VideoView shows no dialog of
				// its own; only the toast appears and the loading bar is hidden.
				return true;
			}
		});
		videoView.setVideoURI(Uri.parse(Constants.buildVideoPlayUrl(httpUtils, microId)));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A position of 0 means nothing has played yet, so the earlier reachedSeconds and
		// resumePlaying are kept.
		if (videoView != null && videoView.getCurrentPosition() > 0) {
			resumePlaying = videoView.isPlaying();
			reachedSeconds = videoView.getCurrentPosition() / 1000;
			if (resumePlaying) {
				videoView.pause();
			}
		}
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	private void finishWithResult() {
		if (finishing) {
			return;
		}
		finishing = true;
		if (videoView.isPlaying() || videoView.getCurrentPosition() > 0) {
			// Math.max keeps the larger of the recorded point and the current one, so a completed
			// video (reachedSeconds equal to the duration) is not lowered by a smaller current
			// position.
			reachedSeconds = Math.max(reachedSeconds, videoView.getCurrentPosition() / 1000);
		}
		// Playback is stopped before the save and finish, since the position has already been
		// taken.
		videoView.stopPlayback();
		saveHistory(reachedSeconds);
		Intent data = new Intent();
		data.putExtra("position", position);
		data.putExtra("seconds", reachedSeconds);
		setResult(RESULT_PLAYED, data);
		finish();
	}

	private void saveHistory(final int seconds) {
		final AppContext app = AppContext.getInstance();
		// The save runs off the main thread on the shared executor and may finish after this
		// activity is gone. It uses only app, uuid, microId and the seconds value passed in.
		app.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					ClassRoomApi api = new ClassRoomApiImpl();
					api.saveVideoPlayHistory(app, uuid, microId, seconds);
				} catch (Exception e) {
					// A failed save is only logged; the caller still gets the result.
					LogUtils.e("saving the viewing history failed: " + e.getMessage());
				}
			}
		});
	}
}
