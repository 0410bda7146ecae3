/*
 * Lists the class library files through the inherited list setup, filtered by the kind chosen on
 * the tabs, and uploads chosen files to the class as a multipart POST. The constructor hands the
 * class-file mode to the base class. onCreate wires the header's plus button, the tabs and the
 * downloads button, and onResume reloads, so the list is fetched again each time the screen comes
 * back. The kind field is shared state: the tab listener sets it and listUrl copies it into the
 * request on every load. sendFiles turns a missing or unsuccessful reply from uploadClassFiles
 * into an exception.
 */
package cn.com.belterix.clover.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.dialog.RTListWindow;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.entity.OperItem;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.utils.remote.RemoteJob;
import cn.com.belterix.clover.widget.HeaderView;

import com.google.gson.Gson;
import com.ioc.annotation.ViewInject;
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
public class ClassFileView extends BaseClassFileActivity {

	@ViewInject(id = R.id.class_file_tabs)
	private RadioGroup tabs;
	@ViewInject(id = R.id.class_file_list)
	private ListView listView;
	@ViewInject(id = R.id.class_file_empty)
	private View emptyView;
	@ViewInject(id = R.id.class_file_downloads)
	private Button downloadsButton;

	/** "image", "file" or null for all. */
	private String kind;

	public ClassFileView() {
		// The same mode goes to ClassFilesDown as its modeId, which is what filters the queued
		// jobs that screen lists.
		super(RemoteJob.CLASS_FILE_MODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.class_file_layout);
		// listUrl reads appContext, so it has to be set here; the first load comes later, in
		// onResume after onCreate.
		appContext = AppContext.getInstance();

		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.classfile_title);
		// The plus icon is made visible here and opens the upload menu anchored on itself.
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
				// Any other checked id, including the all-files tab, clears the filter: kind
				// becomes null, and listUrl then sends null.
				if (checkedId == R.id.class_file_tab_pictures) {
					kind = "image";
				} else if (checkedId == R.id.class_file_tab_files) {
					kind = "file";
				} else {
					kind = null;
				}
				// Reloads at once, so each tab change sends a new request with the new kind.
				load();
			}
		});
		downloadsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIhelper.gotoClassFilesDown(ClassFileView.this, RemoteJob.CLASS_FILE_MODE);
			}
		});

		// The base class binds the list and its empty view here; the loading itself waits for
		// onResume.
		setUpList(listView, emptyView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// also after ClassFilePictures has uploaded
		load();
	}

	/**
	 * Builds a two-entry popup; the click handler depends on the insertion order, with position 0
	 * for pictures and any other position for files.
	 */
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
					// Position 0 is the pictures entry, added first above.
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
	protected void sendFiles(Context context, List<String> paths) throws Exception {
		// A null result and a reply flagged unsuccessful both become an AlbumConnectException,
		// carrying the server message when there is one. A null result is what Gson returns for an
		// empty reply.
		MsgResult result = uploadClassFiles(context, httpUtils, paths);
		if (result == null || !result.isSuccess()) {
			throw new AlbumConnectException(result == null ? null : result.getMsg());
		}
	}

	/**
	 * POST {lexin}/user/{uid}/class/lib/save (Constants.buildUpLoadFileUrl): the files go to the
	 * user's class (the host's class when he has one). Also used by ClassFilePictures.
	 */
	static MsgResult uploadClassFiles(Context context, HttpUtils httpUtils, List<String> paths)
			throws Exception {
		// Reads the host user from the singleton rather than the caller, so any screen that passes
		// its own HttpUtils gets the same target.
		AppContext app = AppContext.getInstance();
		Map<String, Object> params = new HashMap<String, Object>();
		String classId = app.getHost().getClassId();
		// classId is sent only when the host has a non-empty one; otherwise the request carries no
		// form fields.
		if (classId != null && classId.length() > 0) {
			params.put("classId", classId);
		}
		LinkedHashMap<String, File> files = new LinkedHashMap<String, File>();
		// Paths whose file no longer exists are skipped without notice. Keys are the paths, so a
		// duplicate path is uploaded once, and the LinkedHashMap keeps the order of the selection.
		for (String path : paths) {
			File f = new File(path);
			if (f.exists()) {
				files.put(path, f);
			}
		}
		String json = httpUtils.httpPostForString(context,
				Constants.buildUpLoadFileUrl(httpUtils.getHost(), app.getHost().getId()), params, files);
		// Malformed JSON makes Gson throw, and that reaches the caller through the declared
		// throws.
		return new Gson().fromJson(json, MsgResult.class);
	}

	@Override
	protected String listUrl(Map<String, Object> map) {
		// Puts the current kind into the query map on every load, even when it is null for all
		// files; the URL is built from the HTTP host and the host user's id.
		map.put("kind", kind);
		return httpUtils.getHost() + "services/lexin/user/" + appContext.getHost().getId() + "/class/lib/list";
	}
}
