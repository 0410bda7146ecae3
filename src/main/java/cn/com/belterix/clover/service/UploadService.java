/*
 * Queues tweet uploads on an IntentService worker thread. onStartCommand runs on the main thread:
 * it wraps each tweet in an UploadJob keyed by startId, adds the job to the provider's list of
 * active and waiting jobs, and attaches it to the intent. onHandleIntent then processes the jobs
 * one at a time and skips cancelled ones. Job results go back to the provider and are reported as
 * toasts on the main thread.
 */
package cn.com.belterix.clover.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.utils.upload.UploadJob;
import cn.com.belterix.clover.utils.upload.UploadJobListener;
import cn.com.belterix.clover.utils.upload.UploadManager;
import cn.com.belterix.clover.utils.upload.UploadProvider;
import cn.com.belterix.clover.utils.upload.UploadTweetTask;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.tweet.entity.Tweet;

import com.google.gson.GsonBuilder;
import com.melvirix.R;

import java.util.List;

public class UploadService extends IntentService{

	public static final String EXTRA_TWEET_BEAN = "tweet_bean";

	public static final String JOB_BEAN = "job_bean";

	private UploadManager<Tweet> mUploadManager;
	private UploadProvider<Tweet> mUploadProvider;

	private List<UploadJob<Tweet>> mList;

	GsonBuilder gsonBuilder = new GsonBuilder();

	public UploadService() {
		super("UploadTweetService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mUploadManager = AppContext.getInstance().getUploadManager();
		mUploadProvider = mUploadManager.getUploadJobProvider();
		// This list comes from the provider and is read once; jobs added here are appended to it.
		mList = mUploadProvider.getUploadAndWaitingJobs();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final Tweet tweet = (Tweet) intent.getSerializableExtra(EXTRA_TWEET_BEAN);
		final UploadJob<Tweet> job = new UploadJob<Tweet>(startId, tweet);
		// Duplicates are detected by UploadJob equality. Only newly added jobs get the listener;
		// an existing equal job keeps its own.
		if(!mList.contains(job)) {
			mList.add(job);
			job.setListener(mJobListener);
		}
		// onHandleIntent reads the job back from this extra, because the intent is the only thing
		// handed to the worker thread.
		intent.putExtra(JOB_BEAN, job);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final UploadJob<Tweet> updateJob = (UploadJob<Tweet>) intent.getSerializableExtra(JOB_BEAN);

		// A job cancelled while it waited in the queue is dropped without being started.
		if(updateJob.isCancel()) {
			return;
		}
		// The job starts only when the provider accepts it into its queue.
		if(mUploadProvider.queueUploadJob(updateJob)) {
			updateJob.start(new UploadTweetTask(updateJob));
		}
	}

	private UploadJobListener<Tweet> mJobListener = new UploadJobListener<Tweet>() {

		@Override
		public void uploadTaskStarted(UploadJob<Tweet> job) { }

		@Override
		public void uploadTaskOccuredErr(UploadJob<Tweet> job, Exception e) {
			//Handler UI 线程运行
			showToast(e.getMessage());
			mUploadProvider.loadFailed(e, job);
		}

		@Override
		public void uploadTaskEnded(UploadJob<Tweet> job) {
			//Handler UI 线程运行
			showToast(getString(R.string.view_tweet_publish_send_success));
			mUploadProvider.loadCompleted(job);
		}

		@Override
		public void uploadTaskCanceled(UploadJob<Tweet> job) { }
	};

	/**
	 * Toasts need a looper thread, so messages from job callbacks are posted to the main looper
	 * rather than shown on the calling thread.
	 */
	private void showToast(final String msg) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				FoxToast.showToast(AppContext.getInstance(), msg, 0);
			}
		});
	}
}
