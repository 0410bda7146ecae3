package cn.com.belterix.clover.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ClassFileAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.dialog.RTListWindow;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.entity.OperItem;
import cn.com.belterix.clover.manager.dto.ClassFileDTO;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The class file library of the user's classes: all files, or only pictures or documents. A file
 * downloads (RemoteManager, model 0) and then opens; "+" uploads pictures from the album (through
 * ClassFilePictures) or files (FileExp) to the class. The running downloads are listed by
 * ClassFilesDown.
 */
public class ClassFileView extends FoxIocActivity implements RemotoObserver {

	private static final int REQUEST_FILES = Constants.REQUEST_TYPE_SELECT_FILE;
	private static final int PAGE_LIMIT = 100;

	@ViewInject(id = R.id.class_file_tabs)
	private RadioGroup tabs;
	@ViewInject(id = R.id.class_file_list)
	private ListView listView;
	@ViewInject(id = R.id.class_file_empty)
	private View emptyView;
	@ViewInject(id = R.id.class_file_downloads)
	private Button downloadsButton;

	@Inject
	private HttpUtils httpUtils;

	private AppContext appContext;
	private ClassFileAdapter adapter;
	private List<ClassFileDTO> files = new ArrayList<ClassFileDTO>();
	/** "image", "file" or null for all. */
	private String kind;
	private LoadingWindow loading;
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.class_file_layout);
		appContext = AppContext.getInstance();

		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.classfile_title);
		headerView.getRivPlus().setVisibility(View.VISIBLE);
		headerView.getRivPlus().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUploadMenu(v);
			}
		});

		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.class_file_tab_pictures) {
					kind = "image";
				} else if (checkedId == R.id.class_file_tab_files) {
					kind = "file";
				} else {
					kind = null;
				}
				load();
			}
		});
		downloadsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIhelper.gotoClassFilesDown(ClassFileView.this, RemoteJob.CLASS_FILE_MODE);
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
	}

	@Override
	protected void onResume() {
		super.onResume();
		// also after ClassFilePictures has uploaded
		load();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		appContext.getRemoteManager().deregisterRemoteObserver(this);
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
			file.setModelId(RemoteJob.CLASS_FILE_MODE);
			file.setUid(appContext.getHost().getId());
			appContext.getRemoteManager().remoteLoad(file);
			adapter.notifyDataSetChanged();
			break;
		}
	}

	private void showUploadMenu(View anchor) {
		final RTListWindow window = new RTListWindow(this);
		List<OperItem> items = new ArrayList<OperItem>();
		items.add(new OperItem(R.drawable.icon_attachments_picture, R.string.classfile_upload_pictures));
		items.add(new OperItem(R.drawable.icon_attachments_doc, R.string.classfile_upload_files));
		window.setList(items);
		window.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				window.dismiss();
				if (position == 0) {
					UIhelper.startTakePicture(ClassFileView.this, Constants.CAMERA_FILE);
				} else {
					// documents, at most 9 (the album's pictures of Bimp count too)
					UIhelper.startSelectFile(ClassFileView.this, 0);
				}
			}
		});
		window.show(anchor);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_FILES && resultCode == Activity.RESULT_OK && data != null) {
			ArrayList<String> paths = data.getStringArrayListExtra(FileExp.KEY_FILES);
			if (paths != null && !paths.isEmpty()) {
				upload(paths);
			}
		}
	}

	private void upload(final List<String> paths) {
		showLoading();
		BaseTask<Void, MsgResult> task = new BaseTask<Void, MsgResult>(this) {
			@Override
			protected MsgResult doInBackground(Void... params) {
				try {
					MsgResult result = uploadClassFiles(mContext, httpUtils, paths);
					if (result != null && result.isSuccess()) {
						return result;
					}
					publishProgress(new AlbumConnectException(result == null ? null : result.getMsg()));
				} catch (Exception e) {
					publishProgress(new AlbumConnectException(e.getMessage()));
				}
				return null;
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<MsgResult>() {
			@Override
			public void onSucess(MsgResult result) {
				hideLoading();
				FoxToast.showToast(ClassFileView.this, R.string.classfile_upload_success, Toast.LENGTH_SHORT);
				load();
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				hideLoading();
				FoxToast.showWarning(ClassFileView.this, exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	/**
	 * POST {lexin}/user/{uid}/class/lib/save (Constants.buildUpLoadFileUrl): the files go to the
	 * user's class (the host's class when he has one). Also used by ClassFilePictures.
	 */
	static MsgResult uploadClassFiles(Context context, HttpUtils httpUtils, List<String> paths)
			throws Exception {
		AppContext app = AppContext.getInstance();
		Map<String, Object> params = new HashMap<String, Object>();
		String classId = app.getHost().getClassId();
		if (classId != null && classId.length() > 0) {
			params.put("classId", classId);
		}
		LinkedHashMap<String, File> files = new LinkedHashMap<String, File>();
		for (String path : paths) {
			File f = new File(path);
			if (f.exists()) {
				files.put(path, f);
			}
		}
		String json = httpUtils.httpPostForString(context,
				Constants.buildUpLoadFileUrl(httpUtils.getHost(), app.getHost().getId()), params, files);
		return new Gson().fromJson(json, MsgResult.class);
	}

	private void load() {
		final String loadKind = kind;
		BaseTask<Void, List<ClassFileDTO>> task = new BaseTask<Void, List<ClassFileDTO>>(this) {
			@Override
			protected List<ClassFileDTO> doInBackground(Void... params) {
				try {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("page", 1);
					map.put("limit", PAGE_LIMIT);
					map.put("kind", loadKind);
					String url = httpUtils.getHost() + "services/lexin/user/" + appContext.getHost().getId()
							+ "/class/lib/list";
					ClassFileList result = new Gson().fromJson(httpUtils.httpGetForString(mContext,
							httpUtils.formatUrl(url, map)), ClassFileList.class);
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
					file.setModelId(RemoteJob.CLASS_FILE_MODE);
					for (RemoteJob job : appContext.getRemoteManager().getQueuedRemotes(RemoteJob.CLASS_FILE_MODE)) {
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
				FoxToast.showWarning(ClassFileView.this, exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	private void showLoading() {
		if (loading == null) {
			loading = new LoadingWindow(this, getWindow().getDecorView());
		}
		loading.show();
	}

	private void hideLoading() {
		if (loading != null) {
			loading.dismiss();
		}
	}

	static class ClassFileList extends MsgResult {
		List<ClassFileDTO> list;
	}
}
