/*
 * Lists the files of one RemoteManager mode, opens downloaded ones, queues downloads for the rest,
 * and uploads files picked for this screen. load() fetches the first page, stamps each file with
 * the mode, marks files that still have an unfinished queued job, and hands them to
 * ClassFileAdapter. The adapter's button runs onFileButton, which starts a download through
 * RemoteManager. RemoteManager's status changes come back through onRemoteStatusChanged as a
 * redraw. A subclass must set appContext and call setUpList before load(), because load and the
 * observer use the adapter and emptyView. It supplies the list url and the sending of files.
 */
package cn.com.belterix.clover.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ClassFileAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.JsonResultTask;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.manager.dto.ClassFileDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.utils.remote.RemoteJob;
import cn.com.belterix.clover.utils.remote.RemoteManager;
import cn.com.belterix.clover.utils.remote.RemotoObserver;
import cn.com.belterix.clover.utils.upload.OperatingStatus;
import cn.com.belterix.clover.widget.FoxToast;

import com.elrazo.multiselectalbum.LoadingWindow;
import com.ioc.annotation.Inject;
import com.ioc.view.FoxIocActivity;
import com.tools.FileUtils;
import com.tools.HttpUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of files (ClassFileView, ClassFileFiles) of one RemoteManager model: a file downloads and
 * then opens; the files picked with FileExp are sent by sendFiles and the list loads again.
 */
public abstract class BaseClassFileActivity extends FoxIocActivity implements RemotoObserver {

	/**
	 * onActivityResult only accepts a result with this request code; the screen that starts the
	 * file picker must use it.
	 */
	private static final int REQUEST_FILES = Constants.REQUEST_TYPE_SELECT_FILE;
	private static final int PAGE_LIMIT = 100;

	@Inject
	protected HttpUtils httpUtils;

	protected AppContext appContext;
	/**
	 * The RemoteManager model id from the subclass constructor. It is stamped on every listed and
	 * queued file and used to look up queued jobs.
	 */
	private final int mode;
	private View emptyView;
	private ClassFileAdapter adapter;
	private List<ClassFileDTO> files = new ArrayList<ClassFileDTO>();
	private LoadingWindow loading;
	private Handler mHandler = new Handler();

	protected BaseClassFileActivity(int mode) {
		this.mode = mode;
	}

	/** The url of the list; map holds page and limit, more parameters may go in. */
	protected abstract String listUrl(Map<String, Object> map);

	/** Sends the files in the background; a failure is thrown. */
	protected abstract void sendFiles(Context context, List<String> paths) throws Exception;

	/**
	 * Uses appContext, so it must come after appContext is set. Registering the observer here is
	 * why onDestroy deregisters only when the adapter exists.
	 */
	protected void setUpList(ListView listView, View emptyView) {
		this.emptyView = emptyView;
		adapter = new ClassFileAdapter(this);
		adapter.setButtonImtemClickListener(new ClassFileAdapter.ButtonImtemClickListener() {
			@Override
			public void onclick(View button, ClassFileDTO file) {
				onFileButton(file);
			}
		});
		listView.setAdapter(adapter);
		appContext.getRemoteManager().registerRemoteObserver(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			appContext.getRemoteManager().deregisterRemoteObserver(this);
		}
		// Drops a redraw that is still queued, so it cannot touch the adapter after the activity
		// is gone.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onRemoteStatusChanged(RemoteManager manager, OperatingStatus type) {
		// Removing before posting merges a burst of status changes into one redraw. The Handler
		// was made with the activity, so the redraw runs on that thread.
		mHandler.removeCallbacks(redraw);
		mHandler.post(redraw);
	}

	private Runnable redraw = new Runnable() {
		@Override
		public void run() {
			adapter.notifyDataSetChanged();
		}
	};

	private void onFileButton(ClassFileDTO file) {
		// Status 1 opens the saved file, and 2 only says a download is pending. Anything else
		// queues a new download.
		switch (file.getNotityStatus()) {
		case 1:
			FileUtils.openLocalFile(file.getSavePath(), this);
			break;
		case 2:
			FoxToast.showToast(this, R.string.classfile_down_waiting, Toast.LENGTH_SHORT);
			break;
		default:
			// The status is set to 2 before queueing so a second tap only shows the waiting toast.
			// The saved name is id and suffix, for example id "15" and suffix "pdf" give "15.pdf".
			file.setNotityStatus(2);
			file.setUrl(Constants.buildFileUrl(httpUtils.getHost(), file.getId()));
			file.setSavePath(Constants.buildFilePath());
			file.setSaveName(file.getId() + "." + file.getSuffix());
			file.setAction(RemoteJob.ACTION_DOWNLOAD);
			file.setModelId(mode);
			file.setUid(appContext.getHost().getId());
			appContext.getRemoteManager().remoteLoad(file);
			// Redraws at once so the row shows its new status without waiting for RemoteManager.
			adapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_FILES && resultCode == Activity.RESULT_OK && data != null) {
			ArrayList<String> paths = data.getStringArrayListExtra(FileExp.KEY_FILES);
			// A null or empty pick does nothing.
			if (paths != null && !paths.isEmpty()) {
				upload(paths);
			}
		}
	}

	private void upload(final List<String> paths) {
		// One loading window is made on the first upload and reused afterwards.
		if (loading == null) {
			loading = new LoadingWindow(this, getWindow().getDecorView());
		}
		loading.show();
		BaseTask<Void, Boolean> task = new BaseTask<Void, Boolean>(this) {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Runs the subclass's sendFiles off the main thread. Whatever it throws
					// becomes the failure with that exception's message, which may be null.
					sendFiles(mContext, paths);
					return Boolean.TRUE;
				} catch (Exception e) {
					publishProgress(new AlbumConnectException(e.getMessage()));
				}
				return null;
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<Boolean>() {
			@Override
			public void onSucess(Boolean result) {
				loading.dismiss();
				FoxToast.showToast(BaseClassFileActivity.this, R.string.classfile_upload_success, Toast.LENGTH_SHORT);
				// Reloads after a successful upload so the sent files appear in the list.
				load();
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				loading.dismiss();
				FoxToast.showWarning(BaseClassFileActivity.this, exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	protected void load() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("page", 1);
		map.put("limit", PAGE_LIMIT);
		// listUrl(map) runs before formatUrl reads map, so parameters the subclass adds there are
		// included in the query.
		final String url = httpUtils.formatUrl(listUrl(map), map);
		JsonResultTask<ClassFileList> task = new JsonResultTask<ClassFileList>(this, ClassFileList.class) {
			@Override
			protected String request() throws Exception {
				return httpUtils.httpGetForString(mContext, url);
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<ClassFileList>() {
			@Override
			public void onSucess(ClassFileList result) {
				files.clear();
				if (result.list != null) {
					for (ClassFileDTO file : result.list) {
						if (mode == RemoteJob.GROUP_FILE_MODE) {
							// group files have no library path: they are always downloaded
							file.setFilePath(file.getUrl());
						}
						file.setModelId(mode);
						// A queued job of this mode with the same file id and progress under 100
						// marks the file as pending (2), so a reload does not offer a second
						// download. This checks every file against every job.
						for (RemoteJob job : appContext.getRemoteManager().getQueuedRemotes(mode)) {
							if (job.getProgress() < 100 && file.getId().equals(job.getClassFile().getId())) {
								file.setNotityStatus(2);
							}
						}
						files.add(file);
					}
				}
				adapter.setAdapterData(files);
				// The empty view tracks the list after each load.
				emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				// On failure the previously loaded files stay, and the empty view matches them.
				emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
				FoxToast.showWarning(BaseClassFileActivity.this, exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	static class ClassFileList extends MsgResult {
		List<ClassFileDTO> list;
	}
}
