/*
 * Wraps the shared MediaDownloadManager in a single process-wide proxy that starts media
 * downloads, tracks each one as a Task keyed by message uuid, and reports to one observer. start()
 * installs the proxy's four listeners on the manager and records the returned Future. The start
 * listener marks the task running and resets the byte counter. The length and save listeners turn
 * saved bytes into a percentage. The completion listener drops the task and notifies the observer.
 * Observers receive a status followed by either a progress int or the XmppMsg.
 */
package cn.com.belterix.clover.utils.download;

import android.content.Context;

import cn.com.belterix.clover.manager.MediaDownloadManager;
import cn.com.belterix.clover.model.ThreadStatus;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.utils.upload.OperatingStatus;

import com.tools.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * @Description 文件下载代理
 * 
 */
public class DownLoaderProxy {
	private Context mContext;
	private static DownLoaderProxy instance;
	private MediaDownloadManager downloader; // 文件下载管理

	/**
	 * These fields describe only the file currently being saved. currentId and currFileLength are
	 * reset each time the manager reports a new start.
	 */
	private String currentId;
	private long currFileLength = 0;
	private long currFileTotalLength = 0;
	private int oldProgress;

	// 文件下载进度监听
	private FileUtils.OnFileDownloadListener onFileDownloadListener;
	private FileUtils.OnFileSaveListener onFileSaveListener;
	// 文件下载、保存进度完成监听\是否已存在监听
	private MediaDownloadManager.OnVoiceDownloadListener<XmppMsg> onMediaDownloadListener;
	// 添加下载任务（开始）监听
	private MediaDownloadManager.onFilesListener onFilesListener;

	/**
	 * Holds downloads that have not ended yet; each outcome callback removes its entry. While a
	 * uuid is present, start() will not queue it again.
	 */
	private Map<String, Task> tasks = new HashMap<String, Task>();

	private DownLoaderProxy(Context context) {
		mContext = context;

		onFileDownloadListener = new FileUtils.OnFileDownloadListener() {
			public void onFileDownloading(long length) {
				currFileTotalLength = length;
			}
		};

		onFileSaveListener = new FileUtils.OnFileSaveListener() {
			public void onFileSaving(long length) {
				currFileLength += length;

				if (currFileLength > 0) {
					// Gives the percent of the reported total, e.g. 50,000 of 200,000 bytes saved
					// gives 25. The observer hears only when that integer changes, not on every
					// chunk.
					int progress = (int) (currFileLength * 100 / currFileTotalLength);
					if (progress != oldProgress) {
						if (tasks.containsKey(currentId))
							tasks.get(currentId).setProgress(progress);
						notifyDataSetChanged(OperatingStatus.RUNNING, progress);
						oldProgress = progress;
					}
				}
			}
		};

		onMediaDownloadListener = new MediaDownloadManager.OnVoiceDownloadListener<XmppMsg>() {

			@Override
			public void onMediaDownloaded(XmppMsg media) {
				// Each outcome removes the task first. FINISHED and PENDING (file already present)
				// pass the message along, while a failure sends ERRED alone.
				tasks.remove(media.getUuid());
				notifyDataSetChanged(OperatingStatus.FINISHED, media);
			}

			@Override
			public void onMediaAlreadyExist(XmppMsg media) {
				tasks.remove(media.getUuid());
				notifyDataSetChanged(OperatingStatus.PENDING, media);
			}

			@Override
			public void onVoiceDownloadFailed(XmppMsg media) {
				tasks.remove(media.getUuid());
				notifyDataSetChanged(OperatingStatus.ERRED);
			}

			
		};

		onFilesListener = new MediaDownloadManager.onFilesListener() {
			@Override
			public void onFileDownloadStart(String id) {
				setStatus(id, ThreadStatus.RUNNING);
				// Restarting the byte count keeps the previous file's bytes out of this file's
				// percentage.
				currFileLength = 0;
				currentId = id;
			}
		};

		downloader = MediaDownloadManager.getInstance(context);
	}

	/**
	 * The first caller's Context is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static DownLoaderProxy getDownloader(Context context) {
		if (instance == null) {
			instance = new DownLoaderProxy(context);
		}
		return instance;
	}

	private List<DownloadObserver> observers = new ArrayList<DownloadObserver>(
			2);
	public interface DownloadObserver{
		public void statusChanged(Object... obj);
	}
	
	/**
	 * The arguments are forwarded unchanged, e.g. (RUNNING, 42) or (FINISHED, media).
	 */
	public void notifyDataSetChanged(Object... obj) {
		for (DownloadObserver observer : observers) {
			observer.statusChanged(obj);
		}
	}

	public void registerDownloadObserver(DownloadObserver nObserver) {
		// Clearing first means at most one observer is registered, so a new registration replaces
		// the previous one.
		observers.clear();
		observers.add(nObserver);
	}

	public void deregisterDownloadObserver(DownloadObserver nObserver) {
		if (observers.contains(nObserver))
			observers.remove(nObserver);
	}

	public void cancel(XmppMsg task) {
		// Cancelling interrupts the running future, but the map entry is not removed here.
		if (tasks.containsKey(task.getUuid())) {
			if (!tasks.get(task.getUuid()).getFuture().isDone())
				tasks.get(task.getUuid()).getFuture().cancel(true);
		}
	}
	
	/**
	 * Returns the same map the listeners modify, not a copy.
	 */
	public Map<String, Task> getAllTask() {
		return tasks;
	}

	public String getDownloadId() {
		return currentId;
	}
	
	public void start(final XmppMsg media) {
		if (!tasks.containsKey(media.getUuid())) {
			// The four listeners are installed before each download so the manager's callbacks
			// land in this proxy.
			downloader.setOnFileDownloadListener(onFileDownloadListener);
			downloader.setOnFileSaveListener(onFileSaveListener);
			downloader.setOnMediaDownloadListener(onMediaDownloadListener);
			downloader.setOnFilesListener(onFilesListener);
			Future<?> future = downloader.download(media);
			// A null future means nothing was queued, so no task is recorded and a later start()
			// can try again.
			if (future != null) {
				Task task = new Task(future, 0, ThreadStatus.PENDING);
				tasks.put(media.getUuid(), task);
			}
		}
	}

	private void setStatus(String id, ThreadStatus status) {
		Task mTask = tasks.get(id);
		if (mTask != null) {
			mTask.setStatus(status);
		}
	}

	public class Task {
		Future<?> future;// 任务对象
		int progress;
		ThreadStatus status;// 任务状态

		Task(Future<?> future, int progress, ThreadStatus status) {
			this.future = future;
			this.progress = progress;
			this.status = status;
		}

		public Future<?> getFuture() {
			return future;
		}

		public void setFuture(Future<?> future) {
			this.future = future;
		}

		public int getProgress() {
			return progress;
		}

		public void setProgress(int progress) {
			this.progress = progress;
		}

		public ThreadStatus getStatus() {
			return status;
		}

		public void setStatus(ThreadStatus status) {
			this.status = status;
		}

	}

}
