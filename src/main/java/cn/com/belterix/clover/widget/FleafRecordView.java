/*
 * Records a voice note through a chain of click listeners that are swapped on the talk button.
 * StartStatus starts or resumes recording, PauseStatus pauses and reveals the end button,
 * StopStatus finishes, and CancelClickListener discards. openRecord must be called first, because
 * it creates the recorder for a fresh id and path and arms the talk button. A finished recording
 * is reported to RecordListener with its id, path and duration. resert returns the buttons to
 * their idle look and hides the whole view.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.belterix.clover.common.FleafMediaRecorder;
import cn.com.belterix.clover.manager.utils.Constants;

import com.utils.StringUtils;
import com.melvirix.R;

public class FleafRecordView extends RelativeLayout {

	private View vRecordWidgets;

	private Button removeRecording;

	private Button endRecording;

	private TextView rivPressToTalk;

	private ImageView ivRecordEffect;

	private View recordPanel;

	private RecordListener mRecordListener;

	/**
	 * Replaced on each openRecord; every state listener acts on whichever recorder is current.
	 */
	private FleafMediaRecorder mRecorder;

	public FleafRecordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public FleafRecordView(Context context) {
		super(context);
		init(context, null);
	}

	public FleafRecordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// Bottom padding for the panel, read in pixels from the view's first styleable attribute;
		// it is 0 when there are no attributes.
		int offert = 0;
		if (null != attrs) {
			TypedArray array = context.obtainStyledAttributes(attrs,
					R.styleable.FleafRecordView);
			offert = array.getDimensionPixelSize(0, 0);
			array.recycle();
		}
		View parent = View.inflate(getContext(), R.layout.view_record_layout,
				this);
		recordPanel = parent.findViewById(R.id.recordPanel);
		recordPanel.setPadding(0, 0, 0, offert);
		rivPressToTalk = (TextView) parent
				.findViewById(R.id.view_note_publish_press_to_talk);
		ivRecordEffect = (ImageView) parent.findViewById(R.id.recorder_bmp);
		endRecording = (Button) parent
				.findViewById(R.id.confim_to_end_recording);
		removeRecording = (Button) parent.findViewById(R.id.remove_recording);
		vRecordWidgets = parent.findViewById(R.id.recorder_box);

		
		// Tapping the panel while idle resets and hides the view; StartStatus removes this handler
		// once recording begins.
		recordPanel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resert();
			}
		});
		
		setEnabled(false);
	}

	/**
	 * The current recording's id and file path, replaced by openRecord and passed to the listener
	 * when recording stops.
	 */
	private String id;
	private String path;
	public void openRecord() {
		// Every call resets any previous recorder, then sets a fresh id and an .amr path with a
		// new recorder, so each recording gets its own path and id.
		if(mRecorder != null) {
			mRecorder.resertMediaRecord();
		}
		id = StringUtils.getUUID();
		path = StringUtils.concat(new String[]{Constants.buildAudioPath(), id, ".amr"});
		mRecorder = new FleafMediaRecorder(ivRecordEffect, path);
		// Shows the view and puts the talk button in its start state.
		setVisibility(View.VISIBLE);
		rivPressToTalk.setOnClickListener(new StartStatus());
	}

	public void setRecordListener(RecordListener listener) {
		this.mRecordListener = listener;
	}

	public boolean onkeyBackDown() {
		// A recording in progress or paused is cancelled, as its cancel button does.
		if (removeRecording.getVisibility() == VISIBLE || endRecording.getVisibility() == VISIBLE) {
			new CancelClickListener().onClick(removeRecording);
		} else {
			resert();
		}
		// Back is always reported as handled, even when the view was idle and only gets hidden.
		return true;
	}

	/**
	 * Stops, reads the duration and reports the result; any exception is routed to onFailed
	 * instead, and the view is reset in both cases.
	 */
	private void stop() {
		try {
			mRecorder.stop();
			long mediaLength = mRecorder.getRecordDuration();
			if (null != mRecordListener) {
				mRecordListener.onRecordComplete(id, path, mediaLength);
			}
		} catch (Exception e) {
			onFailed(e.getMessage());
		}
		resert();
	}

	/**
	 * Resets the UI before cancelling the recorder; if the cancel itself throws, that exception's
	 * message is shown instead of the original one.
	 */
	private void onFailed(String msg) {
		resert();
		try {
			mRecorder.cancel();
			FoxToast.showWarning(getContext(), msg, 0);
		} catch (Exception e) {
			FoxToast.showWarning(getContext(), e.getMessage(), 0);
		}
	}

	private void resert() {
		Drawable voiceImage = getResources().getDrawable(
				R.drawable.btn_press_to_talk);
		rivPressToTalk.setCompoundDrawablesWithIntrinsicBounds(null,
				voiceImage, null, null);
		rivPressToTalk
				.setText(R.string.widget_chat_input_press_to_record);

		vRecordWidgets.setVisibility(GONE);
		endRecording.setVisibility(GONE);
		removeRecording.setVisibility(GONE);

		setVisibility(GONE);
	}

	/**
	 * Starts or resumes recording: the talk button switches to its end look, and its next tap
	 * pauses.
	 */
	private class StartStatus implements OnClickListener {
		@Override
		public void onClick(View view) {
			Drawable voiceImage = getResources().getDrawable(
					R.drawable.btn_press_to_end_talk);
			rivPressToTalk
					.setCompoundDrawablesWithIntrinsicBounds(null, voiceImage,
							null, null);
			rivPressToTalk
					.setText(R.string.widget_chat_input_press_end_record);
			// Only cancel is offered while recording; the end button is hidden and unwired until a
			// pause.
			rivPressToTalk.setOnClickListener(new PauseStatus());

			vRecordWidgets.setVisibility(VISIBLE);
			removeRecording.setVisibility(VISIBLE);
			removeRecording.setOnClickListener(new CancelClickListener());
			endRecording.setVisibility(GONE);
			endRecording.setOnClickListener(null);

			// Stops taps on the panel from resetting the view in the middle of a recording.
			recordPanel.setOnClickListener(null);

			// If the recorder fails to start, onFailed resets the view and shows the error.
			try {
				mRecorder.start();
			} catch (Exception e) {
				onFailed(e.getMessage());
			}
		}
	}

	/**
	 * Pauses: the next tap on the talk button resumes via StartStatus, and only the end button is
	 * offered.
	 */
	private class PauseStatus implements OnClickListener {
		@Override
		public void onClick(View view) {
			Drawable voiceImage = getResources().getDrawable(
					R.drawable.btn_press_to_talk);
			rivPressToTalk
					.setCompoundDrawablesWithIntrinsicBounds(null, voiceImage,
							null, null);
			rivPressToTalk
					.setText(R.string.widget_chat_input_continue_record);
			rivPressToTalk.setOnClickListener(new StartStatus());

			removeRecording.setVisibility(GONE);
			removeRecording.setOnClickListener(null);

			endRecording.setVisibility(VISIBLE);
			endRecording.setOnClickListener(new StopStatus());

			vRecordWidgets.setVisibility(GONE);

			mRecorder.pause();
		}
	}

	private class StopStatus implements OnClickListener {
		@Override
		public void onClick(View view) {
			// Unwires both buttons before stopping, so further taps cannot reach stop again.
			rivPressToTalk.setOnClickListener(null);
			endRecording.setOnClickListener(null);
			stop();
			resert();
		}
	}

	private class CancelClickListener implements OnClickListener {
		public CancelClickListener() {
		}

		@Override
		public void onClick(View view) {
			// The UI is reset even if cancelling fails; a failure only shows a warning.
			FleafRecordView.this.resert();
			try {
				mRecorder.cancel();
			} catch (Exception e) {
				FoxToast.showWarning(getContext(), e.getMessage(), 0);
			}
		}
	}

	public interface RecordListener {
		void onRecordComplete(String id, String path, long mediaLength);
	}
}
