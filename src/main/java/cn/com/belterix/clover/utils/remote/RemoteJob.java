/*
 * Holds one upload or download: its DTO, action, cancel flag, byte counts and progress percent.
 * getTask builds an UploadTask or a DownloadTask from the action. That task calls back into the
 * size and notify methods, which forward to an optional RemoteJobListener and, when the percent
 * changes, to the RemoteManager's observers.
 */
package cn.com.belterix.clover.utils.remote;

import android.os.AsyncTask;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.dto.ClassFileDTO;
import cn.com.belterix.clover.service.ClassFileTaskService;
import cn.com.belterix.clover.utils.upload.OperatingStatus;

import java.io.Serializable;
import java.util.concurrent.Executor;

/**
 * 文件下载、上传任务对象
 * 
 */
public class RemoteJob implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String ACTION_DOWNLOAD = "download";
	public static final String ACTION_UPLOAD = "upload";
	public static final int CLASS_FILE_MODE = 0;
	public static final int WEIKE_ID = 1;
	public static final int GROUP_FILE_MODE = 2;
	public static final int OPUS_ID = 3;
	public static final int RESOURCES_MODE = 4;
	public static final int OPUS_RESULT_ID = 5;
	public static final int ATTACH_MODE = 6;
	public static final int THIRD_PARTY_APK = 7;
	
	private ClassFileDTO classFile;
	private int mStartId;
	private String mAction;
	private boolean isCancel;
	private int mProgress;
	private long mTotalSize;
	private long mLoadedSize;
	private RemoteJobListener mListener;
	private AsyncTask<Object, Object, Void> mTask;
	private RemoteManager mManager;
	public ClassFileTaskService service;

	/**
	 * DownloadTask's read loop polls this flag. Cancelling also interrupts the AsyncTask if it has
	 * not finished, while passing false only clears the flag.
	 */
	public void cancel(boolean isCancel) {
		this.isCancel = isCancel;
		if(isCancel) {
			if(mTask.getStatus() != AsyncTask.Status.FINISHED) {
				mTask.cancel(true);
			}
		}
	}

	public boolean isCancel() {
		return isCancel;
	}

	/**
	 * Each call makes a new task and keeps it in mTask for cancel(); an AsyncTask runs only once,
	 * so each execution needs a fresh one. An action that is neither upload nor download leaves
	 * the previous mTask in place.
	 */
	public AsyncTask<Object, Object, Void> getTask() {
		if (ACTION_UPLOAD.equals(mAction)) {
			mTask = new UploadTask(this);
		} else if (ACTION_DOWNLOAD.equals(mAction)) {
			mTask = new DownloadTask(this);
		}
		return mTask;
	}

	public void executeOnExecutor(Executor exec, Object... params) {
		getTask().executeOnExecutor(exec, params);
	}

	public RemoteJob(int startId, ClassFileDTO dto) {
		mStartId = startId;
		classFile = dto;
		mAction = dto.getAction();
		// The manager is looked up once, when the job is created, and setLoadedSize notifies it.
		mManager = AppContext.getInstance().getRemoteManager();
	}

	public RemoteJob(int startId, ClassFileDTO dto, ClassFileTaskService service){
		mStartId = startId;
		classFile = dto;
		mAction = dto.getAction();
		this.service = service;
		mManager = AppContext.getInstance().getRemoteManager();
	}

	public ClassFileDTO getClassFile() {
		return classFile;
	}

	public void setClassFile(ClassFileDTO classFile) {
		this.classFile = classFile;
	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int progress) {
		this.mProgress = progress;
	}

	public long getTotalSize() {
		return mTotalSize;
	}

	public void setTotalSize(long totalSize) {
		this.mTotalSize = totalSize;
	}

	public long getLoadedSize() {
		return mLoadedSize;
	}

	/**
	 * For example, a total of 2,000 with 500 loaded gives 25; with a total of 0, progress stays
	 * unchanged. Observers are told only when the integer percent changes, which limits notices to
	 * about 100 per file.
	 */
	public void setLoadedSize(long loadedSize) {
		this.mLoadedSize = loadedSize;
		int oldProgress = mProgress;
		if (mTotalSize != 0) {
			mProgress = (int) (mLoadedSize * 100 / mTotalSize);
		}
		if (mProgress != oldProgress) {
			mManager.notifyObservers(OperatingStatus.RUNNING);
		}
	}

	public int getStartId() {
		return mStartId;
	}

	public void setStartId(int startId) {
		this.mStartId = startId;
	}

	public String getAction() {
		return mAction;
	}

	public void setAction(String action) {
		this.mAction = action;
	}

	public RemoteJobListener getListener() {
		return mListener;
	}

	public void setListener(RemoteJobListener listener) {
		this.mListener = listener;
	}

	public void notifyLoadStarted() {
		if (mListener != null) {
			mListener.remoteTaskStarted(this);
		}
		// Progress is set after the listener runs, so the listener still sees the previous value.
		mProgress = 0;
	}

	public void notifyLoadEnded() {
		if (mListener != null) {
			mListener.remoteTaskEnded(this);
		}
		mProgress = 100;
	}

	public void notifyCanceled() {
		if (mListener != null) {
			mListener.remoteTaskCanceled(this);
		}
		mProgress = 0;
	}

	/**
	 * Unlike the other notices, an error leaves progress where it stopped.
	 */
	public void notifyErro() {
		if (mListener != null) {
			mListener.remoteTaskErro(this);
		}
	}

    public ClassFileTaskService getService(){
        return service;
    }

    public void setService(ClassFileTaskService service) {
        this.service = service;
    }

}
