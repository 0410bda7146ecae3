/*
 * Lists the files of one group, handed in as a ForumDTO extra, using the shared list, download and
 * open handling of its base class in group-file mode. The "+" header button opens the file picker.
 * Picked paths are uploaded to the group through the class-room API. The list URL is built from
 * the host's id and the group's id and field id.
 */
package cn.com.belterix.clover.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.api.ClassRoomApi;
import cn.com.belterix.clover.album.api.ClassRoomApiImpl;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.utils.remote.RemoteJob;
import cn.com.belterix.clover.widget.HeaderView;

import com.ioc.annotation.ViewInject;
import com.melvirix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The files of a group (extra Constants.KEY_FORUMDTO, a ForumDTO; UIhelper.startTakeFile). A file
 * downloads (RemoteManager, model 2) and then opens; "+" picks files (FileExp) and shares them with
 * the group (ClassRoomApi.syncGroupFile).
 */
public class ClassFileFiles extends BaseClassFileActivity {

	@ViewInject(id = R.id.files_list)
	private ListView listView;
	@ViewInject(id = R.id.files_empty)
	private View emptyView;

	private ForumDTO forum;

	public ClassFileFiles() {
		// The mode passed to the base class picks the remote job type used for group file
		// downloads.
		super(RemoteJob.GROUP_FILE_MODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.class_file_files);
		appContext = AppContext.getInstance();
		forum = getIntent().getParcelableExtra(Constants.KEY_FORUMDTO);
		// Without a group, neither the title nor the list URL can be built, so the screen closes
		// before any view setup.
		if (forum == null) {
			finish();
			return;
		}

		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		// Uses the group's name as the title and falls back to a generic title when it has none.
		headerView.setTitle(forum.getName() != null ? forum.getName() : getString(R.string.group_files_title));
		headerView.getRivPlus().setVisibility(View.VISIBLE);
		headerView.getRivPlus().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// documents, at most 9 (the album's pictures of Bimp count too)
				UIhelper.startSelectFile(ClassFileFiles.this, 0);
			}
		});

		setUpList(listView, emptyView);
		// setUpList must run before load() so the list and empty view are wired when results
		// arrive.
		load();
	}

	@Override
	protected void sendFiles(Context context, List<String> paths) throws Exception {
		// The upload call takes File objects, so each picked path is wrapped without checking that
		// it exists.
		List<File> upload = new ArrayList<File>();
		for (String path : paths) {
			upload.add(new File(path));
		}
		ClassRoomApi api = new ClassRoomApiImpl();
		// Ids are sent as strings; the group id and field id name the destination.
		api.syncGroupFile(context, String.valueOf(forum.getId()), String.valueOf(forum.getFieldId()), upload, null);
	}

	/**
	 * GET {lexin}/forum/{uid}/{forumId}/{fieldId}/lib/list.
	 */
	@Override
	protected String listUrl(Map<String, Object> map) {
		return httpUtils.getHost() + "services/lexin/forum/" + appContext.getHost().getId() + "/" + forum.getId()
				+ "/" + forum.getFieldId() + "/lib/list";
	}
}
