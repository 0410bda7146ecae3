/*
 * Thin helpers over platform classes: display size from the activity's default display, EXIF
 * rotation of a picture, and playback and recording on MediaPlayer and MediaRecorder objects the
 * caller owns. The caller creates, configures and releases the player and recorder; these methods
 * only move them through their state steps.
 */
package com.tools;

import android.app.Activity;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.DisplayMetrics;

import com.lidroid.xutils.util.LogUtils;

import java.io.IOException;

/**
 * Device helpers: screen size, audio playing and recording, picture orientation.
 */
public class PhoneUtils {

	/** Width of the activity's display in pixels. */
	public static int getWindowWidth(Activity activity) {
		return getMetrics(activity).widthPixels;
	}

	/** Height of the activity's display in pixels. */
	public static int getWindowHeight(Activity activity) {
		return getMetrics(activity).heightPixels;
	}

	private static DisplayMetrics getMetrics(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	/**
	 * Plays the audio file with the (idle) player: sets the source, prepares and starts.
	 */
	public static void playAudio(MediaPlayer mediaPlayer, String path) throws IOException {
		// The player must be idle (new or reset), or setDataSource throws IllegalStateException;
		// prepare blocks until the source is ready.
		mediaPlayer.setDataSource(path);
		mediaPlayer.prepare();
		mediaPlayer.start();
	}

	/**
	 * Clockwise rotation in degrees (0, 90, 180 or 270) stored in the picture's EXIF orientation;
	 * 0 when the file has none or cannot be read.
	 */
	public static int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three plain rotations map to degrees; normal, undefined and mirrored
			// orientations give 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			LogUtils.e("Cannot read EXIF of " + path, e);
			return 0;
		}
	}

	/**
	 * Prepares and starts a recorder whose source, format, encoder and output file are set.
	 */
	public static void startRecording(MediaRecorder mediaRecorder) throws IllegalStateException,
			IOException {
		// prepare must come after the recorder is configured and before start, or
		// IllegalStateException is thrown.
		mediaRecorder.prepare();
		mediaRecorder.start();
	}

	/**
	 * Stops the recorder; the caller releases it. Stopping right after the start throws a
	 * RuntimeException (no valid data).
	 */
	public static void stopRecording(MediaRecorder mediaRecorder) {
		mediaRecorder.stop();
	}
}
