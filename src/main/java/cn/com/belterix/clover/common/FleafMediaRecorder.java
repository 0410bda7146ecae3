/*
 * Records a voice message as a chain of part files so that it can be paused. start opens a
 * MediaRecorder on a new part, finishPart closes it and keeps it only if it holds sound, and stop
 * concatenates the kept parts under a single AMR header. currentPart, the parts list and
 * recordedMillis are the shared state. Calls are expected as start, then any mix of pause and
 * start, then stop, cancel or resertMediaRecord.
 */
package cn.com.belterix.clover.common;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.widget.ImageView;

import com.lidroid.xutils.util.LogUtils;
import com.utils.VoiceRecorder;
import com.melvirix.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * AMR voice recorder that can be paused and resumed. Each start() records a part file next to the
 * output path through a VoiceRecorder (which also shows the input level on the effect view);
 * pause() closes the part, and stop() joins all parts into the output file. The duration counts
 * only the time actually recorded, in seconds.
 */
public class FleafMediaRecorder {

	/** Level pictures shown on the effect view, from quiet to loud. */
	private static final int[] EFFECT_PICS = { R.drawable.ic_wave_shot_1, R.drawable.ic_wave_shot_2,
			R.drawable.ic_wave_shot_3, R.drawable.ic_wave_shot_4, R.drawable.ic_wave_shot_5 };

	/** Every AMR-NB file starts with this header; a joined file keeps only the first one. */
	private static final byte[] AMR_HEADER = { '#', '!', 'A', 'M', 'R', '\n' };

	private final ImageView effectView;

	private final String outPath;

	private MediaRecorder mediaRecorder;

	private VoiceRecorder voiceRecorder;

	/** The part being recorded now, null while paused or stopped. */
	private File currentPart;

	private final List<File> parts = new ArrayList<File>();

	private long recordedMillis;

	private long partStartedAt;

	public FleafMediaRecorder(ImageView effectView, String outPath) {
		this.effectView = effectView;
		this.outPath = outPath;
	}

	/**
	 * Starts recording, or resumes after pause(). Does nothing while already recording.
	 */
	public void start() throws IOException {
		if (currentPart != null) {
			return;
		}
		// Parts are named by index, so the first is outPath plus ".0.part". A dropped part leaves
		// the index unchanged, and its name is reused.
		File part = new File(outPath + "." + parts.size() + ".part");
		MediaRecorder recorder = new MediaRecorder();
		VoiceRecorder levels = null;
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(part.getAbsolutePath());
			levels = new VoiceRecorder(recorder, effectView, EFFECT_PICS);
			levels.startRecording();
		} catch (Exception e) {
			LogUtils.e("recorder could not start", e);
			if (levels != null) {
				// Ends the level thread; stopping a recorder that never started fails, which is
				// expected here.
				try {
					levels.stopRecording();
				} catch (RuntimeException ignored) {
				}
			}
			recorder.release();
			part.delete();
			// The state fields are set only after a successful start, so after this exception the
			// recorder is still idle and start can be retried.
			throw new IOException(getContext().getString(R.string.ex_device_has_no_recorder), e);
		}
		mediaRecorder = recorder;
		voiceRecorder = levels;
		currentPart = part;
		// elapsedRealtime keeps counting during sleep and ignores wall-clock changes, so pauses
		// measured with it stay correct.
		partStartedAt = SystemClock.elapsedRealtime();
	}

	/**
	 * Closes the part being recorded; start() goes on with a new part. A part too short to hold any
	 * sound is dropped.
	 */
	public void pause() {
		finishPart();
	}

	/**
	 * Ends the recording and writes all recorded parts, joined, to the output path.
	 *
	 * @throws IllegalStateException when nothing has been recorded
	 */
	public void stop() throws IOException {
		finishPart();
		// Checked before the output is opened, so a failed stop leaves an earlier output file
		// untouched.
		if (parts.isEmpty()) {
			throw new IllegalStateException(getContext().getString(R.string.ex_voice_not_found));
		}
		OutputStream out = new FileOutputStream(outPath);
		try {
			out.write(AMR_HEADER);
			byte[] buffer = new byte[4096];
			for (File part : parts) {
				InputStream in = new FileInputStream(part);
				try {
					// Each part carries its own six-byte header. Skipping it means parts of 106
					// and 56 bytes give an output of 6 + 100 + 50 = 156 bytes.
					skipHeader(in);
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				} finally {
					in.close();
				}
			}
		} finally {
			out.close();
		}
		// Reached only when every copy succeeded; after an IOException the parts stay on disk.
		// recordedMillis is kept in both cases, so the duration can still be read after stop.
		deleteParts();
	}

	/**
	 * Ends the recording and throws away everything recorded, including the output file.
	 */
	public void cancel() {
		finishPart();
		deleteParts();
		recordedMillis = 0;
		new File(outPath).delete();
	}

	/**
	 * Makes the recorder ready for a new recording to the same output path: a recording in progress
	 * is ended and its parts and duration are dropped. A file already written to the output path is
	 * left until the next stop() replaces it.
	 */
	public void resertMediaRecord() {
		finishPart();
		deleteParts();
		recordedMillis = 0;
	}

	/**
	 * Seconds recorded so far, rounded up; 0 when nothing was recorded.
	 */
	public long getRecordDuration() {
		long millis = recordedMillis;
		if (currentPart != null) {
			millis += SystemClock.elapsedRealtime() - partStartedAt;
		}
		// Adding 999 rounds up: 0 ms gives 0, 1 ms gives 1, 1000 ms gives 1 and 1500 ms gives 2.
		return (millis + 999) / 1000;
	}

	private void finishPart() {
		if (currentPart == null) {
			return;
		}
		// Measured before stopping, so the time spent in stopRecording is not counted.
		long elapsed = SystemClock.elapsedRealtime() - partStartedAt;
		File part = currentPart;
		// Cleared first so that, even if stopping fails, the recorder counts as paused and start
		// may open a new part.
		currentPart = null;
		boolean kept = false;
		try {
			voiceRecorder.stopRecording();
			// A part no longer than the header holds no audio frame.
			kept = part.length() > AMR_HEADER.length;
		} catch (RuntimeException e) {
			// Stopping right after starting leaves no valid sound and fails; the part is dropped.
			LogUtils.w("recorder part dropped: " + e.getMessage());
		} finally {
			// Runs in every case, so the native recorder is freed even when stopping failed.
			mediaRecorder.release();
			mediaRecorder = null;
			voiceRecorder = null;
		}
		if (kept) {
			parts.add(part);
			recordedMillis += elapsed;
		} else {
			part.delete();
		}
	}

	private void deleteParts() {
		for (File part : parts) {
			part.delete();
		}
		parts.clear();
	}

	private static void skipHeader(InputStream in) throws IOException {
		long left = AMR_HEADER.length;
		while (left > 0) {
			long skipped = in.skip(left);
			// A stream shorter than the header ends the skip early instead of looping forever.
			if (skipped <= 0) {
				return;
			}
			left -= skipped;
		}
	}

	private Context getContext() {
		return effectView.getContext();
	}
}
