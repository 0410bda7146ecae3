/*
 * Common base for the album network tasks: subclasses run the request in doInBackground, report
 * failures by passing an AlbumConnectException to publishProgress, and return null. On the UI
 * thread, onPreExecute shows the FeedListener progress, onPostExecute closes it and passes a
 * non-null result to onSucess or turns null into onFailed, and onProgressUpdate cancels the task
 * and calls onFailed. Because that cancel happens before the result is delivered, AsyncTask skips
 * onPostExecute, so a published error is not reported twice.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;
import android.os.AsyncTask;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;

import com.melvirix.R;

import java.util.Observable;
import java.util.Observer;

public abstract class BaseTask<Input, Result> extends AsyncTask<Input, AlbumConnectException, Result> implements Observer {
	
	private FeedListener feedListener;

	private TaskListener<Result> taskListener;
	
	protected Context mContext;
	private boolean isCancelable = true;
	
	public FeedListener getFeedListener() {
		return feedListener;
	}

	public void setFeedListener(FeedListener feedListener) {
		this.feedListener = feedListener;
	}

	public TaskListener<Result> getTaskListener() {
		return taskListener;
	}

	public void setTaskListener(TaskListener<Result> listener) {
		this.taskListener = listener;
	}

	public BaseTask() {
		this.mContext = AppContext.getInstance();
	}
	
	@Deprecated
	public BaseTask(Context mContext) {
		this.mContext = mContext;
	}

	public interface TaskListener<Result>{
		void onFailed(AlbumConnectException e);
		void onSucess(Result result);
	}
	
	@Override
	protected void onPreExecute() {
		if (feedListener != null) {
			feedListener.showProgress();
		}
	}

	@Override
	protected abstract Result doInBackground(Input... params);

	@Override
	protected void onPostExecute(Result result) {
		if (feedListener != null) {
			feedListener.close();
		}
		if (taskListener != null) {
			if (result != null) {
				if (taskListener != null) {
					taskListener.onSucess(result);
				}
			} else {
				if (taskListener != null) {
					taskListener.onFailed(new AlbumConnectException(mContext.getString(R.string.warn_service_repose_isnull), new Throwable()));
				}
			}
		}
	}

	@Override
	protected void onProgressUpdate(AlbumConnectException... values) {
		this.cancel(true);
		if (feedListener != null) {
			feedListener.close();
		}
		if (taskListener != null) {
			// Wraps an exception that has no cause, so the listener always receives one whose
			// getCause() is non-null.
			if (values[0].getCause() == null) {
				AlbumConnectException albumConnectException = new AlbumConnectException(values[0].getMessage(), values[0]);
				taskListener.onFailed(albumConnectException);
			} else {
				taskListener.onFailed(values[0]);
			}
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		if (isCancelable) {
			// The Observable data must be an Integer command, or this cast throws.
			int cmd = (Integer) data;
			if (TaskManager.CANCEL_ALL == cmd) {
				if (this.getStatus() == AsyncTask.Status.RUNNING) {
					this.cancel(true);
				}
			}
		}
	}

}
