/*
 * Shows the download jobs of one mode in a single list. Queued jobs below 100 percent come first;
 * after them come finished jobs whose file exists on disk, taken both from the manager's queue and
 * from the local job database. The screen observes the manager only between onResume and onPause,
 * and each status change posts refresh onto the main-thread handler, replacing any refresh still
 * pending. refresh rebuilds both lists from scratch, and the adapter reads them by position with
 * two row types. Cancelling goes through the manager, while delete removes the file and its
 * database row itself and then broadcasts the file id.
 */
package cn.com.belterix.clover.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.manager.dto.ClassFileDTO;
import cn.com.belterix.clover.utils.remote.RemoteAuthDbImpl;
import cn.com.belterix.clover.utils.remote.RemoteJob;
import cn.com.belterix.clover.utils.remote.RemoteManager;
import cn.com.belterix.clover.utils.remote.RemotoObserver;
import cn.com.belterix.clover.utils.upload.OperatingStatus;
import cn.com.belterix.clover.widget.HeaderView;

import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.tools.FileUtils;
import com.melvirix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The downloads of one kind (extra "modeId", the RemoteJob model, e.g. 4 for resources): first
 * those still running, with their progress and a cancel button, then the finished ones, which open
 * on tap and can be deleted. Cancelling or deleting a file tells the file lists through the
 * TaResourcesView.CLASS_FILE_BROADCAST_ACTION broadcast (extra file_id), so they offer it for
 * download again.
 */
public class ClassFilesDown extends FoxIocActivity implements RemotoObserver {

	@ViewInject(id = R.id.files_down_list)
	private ListView listView;
	@ViewInject(id = R.id.files_down_empty)
	private View emptyView;

	/**
	 * The mode of the jobs shown; it falls back to the resources mode when the intent has no
	 * modeId.
	 */
	private int modeId;
	private RemoteManager manager;
	private RemoteAuthDbImpl remoteDb;
	private DownAdapter adapter;
	/**
	 * refresh owns running and finished and clears and refills them; the adapter indexes running
	 * first and finished after it.
	 */
	private List<RemoteJob> running = new ArrayList<RemoteJob>();
	private List<RemoteJob> finished = new ArrayList<RemoteJob>();
	/**
	 * Created with the activity on the main thread, so posted refreshes run on the UI thread even
	 * when the observer is called from another thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.class_files_down);
		modeId = getIntent().getIntExtra("modeId", RemoteJob.RESOURCES_MODE);
		manager = AppContext.getInstance().getRemoteManager();
		remoteDb = new RemoteAuthDbImpl(this);

		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.classfile_tv_loadlist);

		adapter = new DownAdapter();
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and deregistered in onPause, so refreshes happen only while the screen
		// is visible; the immediate refresh catches changes made while paused.
		manager.registerRemoteObserver(this);
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		manager.deregisterRemoteObserver(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a refresh that is still queued once the screen is gone.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onRemoteStatusChanged(RemoteManager manager, OperatingStatus type) {
		// Removing before posting keeps at most one pending refreshTask, so a run of progress
		// updates causes a single rebuild.
		mHandler.removeCallbacks(refreshTask);
		mHandler.post(refreshTask);
	}

	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			refresh();
		}
	};

	private void refresh() {
		running.clear();
		finished.clear();
		List<String> ids = new ArrayList<String>();
		// A queued job below 100 percent is running. At 100 it counts only if its file is on disk;
		// otherwise it is left out. Every queued id is recorded, finished or not, so the database
		// pass below cannot list the same file twice.
		for (RemoteJob job : manager.getQueuedRemotes(modeId)) {
			if (job.getProgress() < 100) {
				running.add(job);
			} else if (isDownloaded(job)) {
				finished.add(job);
			}
			ids.add(job.getClassFile().getId());
		}
		List<RemoteJob> stored = remoteDb.getAllRemoteJobs();
		if (stored != null) {
			for (RemoteJob job : stored) {
				ClassFileDTO file = job.getClassFile();
				// A stored job is shown only when it matches the mode, has status 1, is not in the
				// queue and still has its file; a finished job whose file was removed outside the
				// app drops off the list.
				if (file.getModelId() == modeId && file.getStatus() == 1 && !ids.contains(file.getId())
						&& isDownloaded(job)) {
					finished.add(job);
				}
			}
		}
		adapter.notifyDataSetChanged();
		// The empty view shows only when both lists are empty.
		emptyView.setVisibility(running.isEmpty() && finished.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * The local file is savePath joined with saveName. Rows call this only for finished jobs,
	 * which passed isDownloaded.
	 */
	private static File fileOf(RemoteJob job) {
		ClassFileDTO file = job.getClassFile();
		return new File(file.getSavePath(), file.getSaveName());
	}

	private static boolean isDownloaded(RemoteJob job) {
		ClassFileDTO file = job.getClassFile();
		// The null checks run before fileOf because new File with a null child name throws.
		return file.getSavePath() != null && file.getSaveName() != null && fileOf(job).exists();
	}

	private void cancel(RemoteJob job) {
		// the manager tells the file lists itself
		manager.deleteRemote(job);
		refresh();
	}

	private void delete(RemoteJob job) {
		// The file goes first and then the database row, so the following refresh finds the job in
		// neither place and cannot list it as finished again.
		fileOf(job).delete();
		remoteDb.remove(job);
		notifyFileGone(job);
		refresh();
	}

	private void notifyFileGone(RemoteJob job) {
		Intent intent = new Intent(TaResourcesView.CLASS_FILE_BROADCAST_ACTION);
		intent.putExtra(TaResourcesView.ID, job.getClassFile().getId());
		sendBroadcast(intent);
	}

	private static String nameOf(ClassFileDTO file) {
		String name = file.getResName() != null ? file.getResName() : file.getSaveName();
		// The suffix is appended only when the name lacks it: "notes" with suffix "pdf" shows
		// "notes.pdf", while "notes.pdf" stays unchanged. A null name or a null suffix leaves the
		// name as it is.
		return file.getSuffix() == null || name == null || name.endsWith("." + file.getSuffix()) ? name
				: name + "." + file.getSuffix();
	}

	private class DownAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return running.size() + finished.size();
		}

		@Override
		public RemoteJob getItem(int position) {
			// Positions below running.size() map into running, and the rest shift into finished:
			// with 2 running and 3 finished, position 3 is finished.get(1).
			return position < running.size() ? running.get(position) : finished.get(position - running.size());
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types make sure a recycled convertView always has the layout of its row: 0
			// for running and 1 for finished.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position < running.size() ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final RemoteJob job = getItem(position);
			ClassFileDTO file = job.getClassFile();
			Activity activity = ClassFilesDown.this;
			if (getItemViewType(position) == 0) {
				if (convertView == null) {
					convertView = LayoutInflater.from(activity).inflate(R.layout.item_class_files_downing, parent, false);
				}
				((TextView) convertView.findViewById(R.id.down_name)).setText(nameOf(file));
				ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.down_progress);
				progress.setMax(100);
				progress.setProgress(job.getProgress());
				((TextView) convertView.findViewById(R.id.down_percent)).setText(job.getProgress() + "%");
				// The listener is set again on every bind because a recycled row may have been
				// showing a different job.
				convertView.findViewById(R.id.down_cancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cancel(job);
					}
				});
			} else {
				// A finished row gets its icon from the lowercased suffix (an empty string when
				// there is none), the display name, and the size read from the file on disk at
				// bind time.
				if (convertView == null) {
					convertView = LayoutInflater.from(activity).inflate(R.layout.item_class_files_downing_complete, parent, false);
				}
				((ImageView) convertView.findViewById(R.id.down_icon)).setImageBitmap(
						UIhelper.getFileBm(activity, file.getSuffix() == null ? "" : file.getSuffix().toLowerCase()));
				((TextView) convertView.findViewById(R.id.down_name)).setText(nameOf(file));
				((TextView) convertView.findViewById(R.id.down_size)).setText(FileUtils.formatFileSize(fileOf(job).length()));
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the file by its absolute path, which is derived again from the job
						// at tap time.
						FileUtils.openLocalFile(fileOf(job).getAbsolutePath(), ClassFilesDown.this);
					}
				});
				convertView.findViewById(R.id.down_delete).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						delete(job);
					}
				});
			}
			return convertView;
		}
	}
}
