/*
 * Turns a scanned group into one of two actions, chosen once in onCreate. When the group's id
 * matches a group already in AppContext's loaded list, the button opens that chat; otherwise it
 * posts a join request built from the host's id and the group's id. A successful join shows the
 * server's message or a default, starts a reload of the group list through GroupInfoPreLoader and
 * closes; a failure re-enables the button and shows the error inline.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.common.GroupInfoPreLoader;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.model.GroupQRModel;
import cn.com.belterix.clover.utils.UIUtils;
import cn.com.belterix.clover.widget.FoxToast;

import com.ioc.annotation.ViewInject;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.List;

/**
 * Opened by Main for a scanned group QR code ("groupCode" extra, a GroupQRModel). A member of the
 * group can open its chat; anyone else asks to join it, and the group list is reloaded after.
 */
public class QRGroupActivity extends BaseHeaderActivity {

	@ViewInject(id = R.id.qr_group_name)
	private TextView tvName;
	@ViewInject(id = R.id.qr_group_join)
	private Button btnJoin;

	private AppContext appContext;
	private GroupQRModel group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_group_activity);
		appContext = (AppContext) getApplication();

		tvMsg = (TextView) findViewById(R.id.qr_group_msg);
		initHeader(savedInstanceState, R.string.confirm_join_group);

		group = (GroupQRModel) getIntent().getSerializableExtra("groupCode");
		if (group == null || StringUtils.isEmpty(group.getId())) {
			finish();
			return;
		}
		tvName.setText(StringUtils.isEmpty(group.getName()) ? group.getId() : group.getName());

		// The choice is made against the list as it is now, so a group joined elsewhere while this
		// screen is open still shows the join button.
		final ForumDTO forum = findJoinedForum(group.getId());
		if (forum != null) {
			btnJoin.setText(R.string.start_qr_group_open_chat);
			btnJoin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UIUtils.toChatView(QRGroupActivity.this, String.valueOf(forum.getId()), forum);
					finish();
				}
			});
		} else {
			btnJoin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					join();
				}
			});
		}
	}

	/** The group among the user's loaded groups, or null. */
	private ForumDTO findJoinedForum(String groupId) {
		List<ForumDTO> forums = appContext.getForumList();
		if (forums != null) {
			for (ForumDTO forum : forums) {
				// Ids are compared as strings because the scanned id is a string and ForumDTO's id
				// goes through String.valueOf; a forum id 42 matches a scanned "42" but not "042".
				if (groupId.equals(String.valueOf(forum.getId()))) {
					return forum;
				}
			}
		}
		return null;
	}

	/**
	 * POST {base}/forum/{uid}/{groupId}/join; the reply is {success, message}.
	 */
	private void join() {
		// Clears any earlier error and disables the button so a second tap cannot send a second
		// request while this one runs; only the failure path enables it again, since success
		// finishes the screen.
		showMessage(null);
		btnJoin.setEnabled(false);
		BaseTask<Void, String> task = postTask("forum/" + appContext.getHost().getId() + "/" + group.getId() + "/join",
				null, R.string.join_fail);
		task.setTaskListener(new BaseTask.TaskListener<String>() {
			@Override
			public void onSucess(String message) {
				FoxToast.showToast(QRGroupActivity.this,
						StringUtils.isEmpty(message) ? getString(R.string.join_success) : message, Toast.LENGTH_SHORT);
				GroupInfoPreLoader.getInstance().preLoad();
				finish();
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				btnJoin.setEnabled(true);
				showMessage(StringUtils.isEmpty(e.getMessage()) ? getString(R.string.join_fail) : e.getMessage());
			}
		});
		task.execute();
	}
}
