package cn.com.belterix.clover.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ClassFileAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.ClassRoomApi;
import cn.com.belterix.clover.album.api.ClassRoomApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.manager.dto.ClassFileDTO;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.utils.remote.RemoteJob;
import cn.com.belterix.clover.utils.remote.RemoteManager;
import cn.com.belterix.clover.utils.remote.RemotoObserver;
import cn.com.belterix.clover.utils.upload.OperatingStatus;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;

import com.elrazo.multiselectalbum.LoadingWindow;
import com.google.gson.Gson;
import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.tools.FileUtils;
import com.tools.HttpUtils;
import com.melvirix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The files of a group (extra Constants.KEY_FORUMDTO, a ForumDTO; UIhelper.startTakeFile). A file
 * downloads (RemoteManager, model 2) and then opens; "+" picks files (FileExp) and shares them with
 * the group (ClassRoomApi.syncGroupFile).
 */
public class ClassFileFiles extends FoxIocActivity implements RemotoObserver {

	private static final int REQUEST_FILES = Constants.REQUEST_TYPE_SELECT_FILE;
	private static final int PAGE_LIMIT = 100;

	@ViewInject(id = R.id.files_list)
	private ListView listView;
	@ViewInject(id = R.id.files_empty)
	private View emptyView;

	@Inject
	private HttpUtils httpUtils;

	private AppContext appContext;
	private ForumDTO forum;
	private ClassFileAdapter adapter;
	private List<ClassFileDTO> files = new ArrayList<ClassFileDTO>();
	private LoadingWindow loading;
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.class_file_files);
		appContext = AppContext.getInstance();
		forum = getIntent().getParcelableExtra(Constants.KEY_FORUMDTO);
		if (forum == null) {
			finish();
			return;
		}

		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(forum.getName() != null ? forum.getName() : getString(R.string.group_files_title));
		headerView.getRivPlus().setVisibility(View.VISIBLE);
		headerView.getRivPlus().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// documents, at most 9 (the album's pictures of Bimp count too)
				UIhelper.startSelectFile(ClassFileFiles.this, 0);
			}
		});

		adapter = new ClassFileAdapter(this);
		adapter.setButtonImtemClickListener(new ClassFileAdapter.ButtonImtemClickListener() {
			@Override
			public void onclick(View button, ClassFileDTO file) {
				onFileButton(file);
			}
		});
		listView.setAdapter(adapter);
		appContext.getRemoteManager().registerRemoteObserver(this);
		load();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (forum != null) {
			appContext.getRemoteManager().deregisterRemoteObserver(this);
		}
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onRemoteStatusChanged(RemoteManager manager, OperatingStatus type) {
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
		switch (file.getNotityStatus()) {
		case 1:
			FileUtils.openLocalFile(file.getSavePath(), this);
			break;
		case 2:
			FoxToast.showToast(this, R.string.classfile_down_waiting, Toast.LENGTH_SHORT);
			break;
		default:
			file.setNotityStatus(2);
			file.setUrl(Constants.buildFileUrl(httpUtils.getHost(), file.getId()));
			file.setSavePath(Constants.buildFilePath());
			file.setSaveName(file.getId() + "." + file.getSuffix());
			file.setAction(RemoteJob.ACTION_DOWNLOAD);
			file.setModelId(RemoteJob.GROUP_FILE_MODE);
			file.setUid(appContext.getHost().getId());
			appContext.getRemoteManager().remoteLoad(file);
			adapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_FILES && resultCode == Activity.RESULT_OK && data != null) {
			ArrayList<String> paths = data.getStringArrayListExtra(FileExp.KEY_FILES);
			if (paths != null && !paths.isEmpty()) {
				share(paths);
			}
		}
	}

	private void share(final List<String> paths) {
		if (loading == null) {
			loading = new LoadingWindow(this, getWindow().getDecorView());
		}
		loading.show();
		BaseTask<Void, Boolean> task = new BaseTask<Void, Boolean>(this) {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					List<File> upload = new ArrayList<File>();
					for (String path : paths) {
						upload.add(new File(path));
					}
					ClassRoomApi api = new ClassRoomApiImpl();
					api.syncGroupFile(mContext, String.valueOf(forum.getId()), String.valueOf(forum.getFieldId()),
							upload, null);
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
				FoxToast.showToast(ClassFileFiles.this, R.string.classfile_upload_success, Toast.LENGTH_SHORT);
				load();
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				loading.dismiss();
				FoxToast.showWarning(ClassFileFiles.this, exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	/**
	 * GET {lexin}/forum/{uid}/{forumId}/{fieldId}/lib/list.
	 */
	private void load() {
		BaseTask<Void, List<ClassFileDTO>> task = new BaseTask<Void, List<ClassFileDTO>>(this) {
			@Override
			protected List<ClassFileDTO> doInBackground(Void... params) {
				try {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("page", 1);
					map.put("limit", PAGE_LIMIT);
					String url = httpUtils.getHost() + "services/lexin/forum/" + appContext.getHost().getId() + "/"
							+ forum.getId() + "/" + forum.getFieldId() + "/lib/list";
					FileList result = new Gson().fromJson(httpUtils.httpGetForString(mContext,
							httpUtils.formatUrl(url, map)), FileList.class);
					if (result != null && result.isSuccess()) {
						return result.list != null ? result.list : new ArrayList<ClassFileDTO>();
					}
					publishProgress(new AlbumConnectException(result == null ? null : result.getMsg()));
				} catch (Exception e) {
					publishProgress(new AlbumConnectException(e.getMessage()));
				}
				return null;
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<List<ClassFileDTO>>() {
			@Override
			public void onSucess(List<ClassFileDTO> result) {
				files.clear();
				for (ClassFileDTO file : result) {
					// group files have no library path: they are always downloaded
					file.setFilePath(file.getUrl());
					file.setModelId(RemoteJob.GROUP_FILE_MODE);
					for (RemoteJob job : appContext.getRemoteManager().getQueuedRemotes(RemoteJob.GROUP_FILE_MODE)) {
						if (job.getProgress() < 100 && file.getId().equals(job.getClassFile().getId())) {
							file.setNotityStatus(2);
						}
					}
					files.add(file);
				}
				adapter.setAdapterData(files);
				emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
				FoxToast.showWarning(ClassFileFiles.this, exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	static class FileList extends MsgResult {
		List<ClassFileDTO> list;
	}
}
