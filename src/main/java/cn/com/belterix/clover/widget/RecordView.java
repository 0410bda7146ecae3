/*
 * Inflates a record widget with a voice view and a delete view, and forwards their clicks to
 * RecordListener. The listener may be set at any time; clicks that arrive while no listener is set
 * are ignored. Only the AttributeSet constructor exists, the one layout inflation calls.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.melvirix.R;

public class RecordView extends RelativeLayout {

	private View voice;
	private View delete;

	private RecordListener listener;
	
	public interface RecordListener {
		void onRecordStart();
		void onRecordDelete();
	}
	
	public void setListener(RecordListener listener) {
		this.listener = listener;
	}

	public RecordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// The layout is attached to this view, so findViewById below searches it.
		View.inflate(getContext(), R.layout.record_widgt, this);
		voice = findViewById(R.id.view_voice_records);
		voice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onRecordStart();
				}
			}
		});
		
		delete = findViewById(R.id.view_tweet_publish_voice_delete);
		delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onRecordDelete();
				}
			}
		});
	}

}
