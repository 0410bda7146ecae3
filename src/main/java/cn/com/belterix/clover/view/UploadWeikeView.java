/*
 * Shows the progress of a weike upload run by the app-wide RemoteManager. While resumed, the
 * activity is registered as a RemotoObserver. Each status change posts updateView onto mHandler,
 * which shows size, percent and name for the first queued job. At 100 percent it swaps to the
 * loaded view, deregisters and resets the shared upload state. The cancel button opens a confirm
 * dialog whose positive choice deregisters, deletes the job, resets and finishes.
 */
package cn.com.belterix.clover.view;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.utils.remote.RemoteJob;
import cn.com.belterix.clover.utils.remote.RemoteManager;
import cn.com.belterix.clover.utils.remote.RemotoObserver;
import cn.com.belterix.clover.utils.upload.OperatingStatus;
import cn.com.belterix.clover.widget.HeaderView;

import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.tools.FileUtils;
import com.melvirix.R;

import java.util.List;

public class UploadWeikeView extends FoxIocActivity implements RemotoObserver{
	private AppContext app;
	
	@ViewInject(id=R.id.loadingView)
	private View loadingView;
	@ViewInject(id=R.id.loadedView)
	private View loadedView;
	@ViewInject(id=R.id.upload_weike_image)
	private ImageView image;
	@ViewInject(id=R.id.name)
	private TextView nameText;
	@ViewInject(id=R.id.complete_count)
	private TextView countText;
	@ViewInject(id=R.id.complete_percent)
	private TextView percentText;
	@ViewInject(id=R.id.progressbar)
	private ProgressBar progress;
	@ViewInject(id=R.id.cancel_btn)
	private Button btn;
	
	private HeaderView headerView;
	private Handler mHandler = new Handler();
	private RemoteManager manager;
	private RemoteJob job;
	private Bitmap bm;
	private FoxConfirmDialog dialog;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		app = AppContext.getInstance();
		manager = app.getRemoteManager();
		
		setContentView(R.layout.upload_weike);
		headerView = new HeaderView(this);
		headerView.setOnButtonClickListener(backClickListener);
		headerView.onCreate(arg0);
		headerView.setTitle(R.string.publish_weike_title);
		
		btn.setOnClickListener(cancelListener);
		
		// A bitmap from the intent is also stored in AppContext, so a later start without the
		// extra can still show the preview.
		bm = getIntent().getParcelableExtra("bitmap");
		if(bm != null){
			app.setTempBm(bm);
			image.setImageBitmap(bm);
		}else{
			bm = app.getTempBm();
			if(bm != null){
				image.setImageBitmap(bm);
			}
		}
		
		// upload in progress
		app.setUploadWeikeState(0);
		
		// The positive button deregisters first, so no more status callbacks arrive while the job
		// is deleted and the activity finishes.
		dialog = new FoxConfirmDialog(this, R.string.sys_exit_title, R.string.upload_weike_cancel_warning);
		dialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				manager.deregisterRemoteObserver(UploadWeikeView.this);
				// job is only set once updateView has seen a queued job, so cancelling earlier
				// deletes nothing.
				if(job != null){
					manager.deleteRemote(job);
				}
				resertUploadStatus();
				finish();
			}
		}).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Sets the shared upload state to -1 and recycles and clears the temp bitmap held in
	 * AppContext.
	 */
	private void resertUploadStatus(){
		// no upload running
		app.setUploadWeikeState(-1);
		bm = app.getTempBm();
		if(bm != null){
			bm.recycle();
			app.setTempBm(null);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		manager.registerRemoteObserver(this);
		// Refreshing here covers progress made while the activity was paused and not observing.
		updateView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so callbacks only arrive while the activity is
		// in the foreground.
		manager.deregisterRemoteObserver(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending mUpdateTimeTask, so updateView never runs after destroy.
		mHandler.removeCallbacksAndMessages(null);
	}

	private HeaderView.OnButtonClickListener backClickListener = new HeaderView.OnButtonClickListener() {
		@Override
		public boolean onClick(View view) {
			return false;
		}
	};
	
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dialog.show();
		}
	};
	
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

	@Override
	public void onRemoteStatusChanged(RemoteManager manager, OperatingStatus type) {
		// Removing before posting collapses a burst of status changes into one pending refresh. It
		// runs on mHandler's thread, the main thread that created the activity.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.post(mUpdateTimeTask);
	}
	
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			updateView();
		}
	  };
	  
	  
	private void updateView() {
		// Only the first returned job is shown; an empty list leaves both the views and job
		// unchanged.
		List<RemoteJob> jobs = manager.getQueuedRemotes(1);
		if(jobs.size() != 0){
			job = jobs.get(0);
			// Shows loaded and total size, each formatted by FileUtils.formatFileSize and joined
			// by a slash.
			countText.setText(FileUtils.formatFileSize(job.getLoadedSize())+"/"+FileUtils.formatFileSize(job.getClassFile().getSize()));
			// For example, a progress of 42 shows "42%" and sets the bar to 42.
			percentText.setText(job.getProgress()+"%");
			progress.setProgress(job.getProgress());
			nameText.setText(job.getClassFile().getResName()+"."+job.getClassFile().getSuffix());
			// Completion is detected only when progress equals 100 exactly. At that point the
			// activity stops observing and resets the upload state.
			if(job.getProgress() == 100){
				loadedView.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.GONE);
				manager.deregisterRemoteObserver(this);
				resertUploadStatus();
			}
		}
		
		
	}
}
