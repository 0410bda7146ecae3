/*
 * Samples a MediaRecorder's peak amplitude on a background thread and shows a level picture in an
 * ImageView, while also counting elapsed recording time. The constructor starts the sampling
 * thread at once, so the recorder should be set up before it is built. The thread writes the
 * picture index and duration, and a Handler posts the picture change back to the thread that
 * constructed this object.
 */
package com.utils;

import android.media.MediaRecorder;
import android.os.Handler;
import android.widget.ImageView;

import com.tools.PhoneUtils;

import java.io.IOException;

public class VoiceRecorder {
	
	public static final String TAG = "FoxUI-VoiceRecorder";
	
	/**
	 * Raised once every five passes of the sampling loop, and each pass sleeps 256 ms.
	 */
	private int recordDuration = 0;
	
	private MediaRecorder mediaRecorder;
	private RecordThread recordThread;
	private boolean isRecording = false;
	private int counter = 0;
	private int currentVoicePicIndex = 0;
	/**
	 * Bound to the looper of the constructing thread, so recordEffectRunnable runs there.
	 */
	private Handler handler = new Handler();
	private ImageView ivEffect;
	private int[] effectPicResIds;
	
	public VoiceRecorder (MediaRecorder mediaRecorder,ImageView ivEffect,int[] effectPicResIds){
		
		super();						
		this.mediaRecorder=mediaRecorder;
		this.ivEffect = ivEffect;
		this.effectPicResIds = effectPicResIds;
		recordThread = new RecordThread();
		isRecording =true;
		recordThread.start();

	}

	
	public void startRecording() throws IllegalStateException,IOException,RuntimeException{
		isRecording=true;
		PhoneUtils.startRecording(mediaRecorder);
	}
	
	public void stopRecording() throws IllegalStateException{
		isRecording=false;
		PhoneUtils.stopRecording(mediaRecorder);
	}
	
	public int getRecordDuration(){
		return recordDuration;
	}
	
	private Runnable recordEffectRunnable = new Runnable() {
		
		@Override
		public void run() {
			ivEffect.setImageResource(effectPicResIds[currentVoicePicIndex]);
		}
	};
		
		final class RecordThread extends Thread{
			@Override
			public void run(){
				int dBNum;
				while(isRecording){
					if (mediaRecorder==null){
						return;
					}
					
					if (counter<4){
						counter++;
					}else {
						counter=0;
						recordDuration++;
					}
					
					
					int amplitude = mediaRecorder.getMaxAmplitude();
					if (amplitude!=0){
						final int MAX_VU_SIZE=effectPicResIds.length;
						// For example, amplitude 12000 gives dBNum 20 and dBVu 26, so index 6,
						// clamped to the last picture. Amplitudes below 1200 give dBNum at most 1,
						// so index 0.
						dBNum=amplitude/600;
						int dBVu=0;
						if(dBNum>1){
							 // 利用分贝计算公式计算分贝值
							dBVu=(int)(20 * Math.log10(dBNum));
						}
						
						
						currentVoicePicIndex = dBVu/4;
						if (currentVoicePicIndex>=MAX_VU_SIZE)
							currentVoicePicIndex=MAX_VU_SIZE-1;
						
						handler.post(recordEffectRunnable);
					}
					try {
							Thread.sleep(256);
					} catch (InterruptedException e) {
							e.printStackTrace();
					}
				}
		}
	}
}
