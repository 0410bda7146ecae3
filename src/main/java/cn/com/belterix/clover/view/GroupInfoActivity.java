/*
 * Shows one group, passed in as the ForumDTO extra, and lets the user act on it. onCreate fills
 * the screen from that object at once; loadGroup then reads the group again from the server,
 * copies the fresh values into the same ForumDTO, works out the user's role and the member list,
 * and stores the group in the chat store. The role decides whether the members row opens the
 * management pop-up, and each management action opens the contact picker, posts the picked ids,
 * then calls loadGroup again so screen and role follow the server. The receive option comes from
 * the stored settings, not from the group, and is changed through syncGroupNotice and shown by
 * showReceiveState.
 */
package cn.com.belterix.clover.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.manager.dto.Members;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.NativeSetting;
import cn.com.belterix.clover.model.User;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.utils.NativeUtils;
import cn.com.belterix.clover.utils.UIUtils;
import cn.com.belterix.clover.view.fragment.ContactsFragment;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.GroupMemberManagePopupWindow;
import cn.com.belterix.clover.widget.GroupSettingPopupWindow;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;

import com.google.gson.Gson;
import com.ioc.annotation.ViewInject;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbManager;
import com.lidroid.xutils.util.LogUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A group's page: its picture, name, size and notice, how its messages arrive (the group
 * message reminder, GroupSettingPopupWindow), member management for its creator and admins
 * (GroupMemberManagePopupWindow: the people are picked in the contact tree), clearing the chat
 * history, and the way into the group chat. Both pop-ups send their row clicks to onClick here.
 */
public class GroupInfoActivity extends BaseHeaderActivity implements View.OnClickListener {

	/**
	 * A view that shows the receive option (0 receive and notify, 1 receive without notice, 2 do
	 * not receive).
	 */
	public interface RefreshWindowState {
		/**
		 * index is one of the three values above; this activity only ever passes 0 or 2.
		 */
		void noticeRefresh(int index);
	}

	/** The group as the server's group list gives it. */
	static class ForumRecord {
		long id;
		String name;
		int total;
		long fieldId;
		/**
		 * May be missing in a record; the record can still match by id.
		 */
		String groupId;
		String notice;
		/**
		 * Each member's id is compared with the user's id to find the role, and is parsed as a
		 * long in pick.
		 */
		List<Members> members;
	}

	static class ForumList extends MsgResult {
		List<ForumRecord> list;
	}

	/**
	 * Only these two of the three receive values are produced here, from the stored boolean.
	 */
	private static final int RECEIVE_ALERT = 0;
	private static final int UNRECEIVE = 2;
	/** Forum roles GroupMemberManagePopupWindow knows. */
	private static final String FORUM_ROLE_CREATER = "2";
	private static final String FORUM_ROLE_ADMIN = "1";
	private static final String FORUM_ROLE_PERSONAL = "0";

	@ViewInject(id = R.id.group_info_avatar)
	private ImageView ivAvatar;
	@ViewInject(id = R.id.group_info_name)
	private TextView tvName;
	@ViewInject(id = R.id.group_info_total)
	private TextView tvTotal;
	@ViewInject(id = R.id.group_info_notice)
	private TextView tvNotice;
	@ViewInject(id = R.id.group_info_members)
	private View vMembers;
	@ViewInject(id = R.id.group_info_members_count)
	private TextView tvMembersCount;
	@ViewInject(id = R.id.group_info_receive)
	private View vReceive;
	@ViewInject(id = R.id.group_info_receive_value)
	private TextView tvReceive;
	@ViewInject(id = R.id.group_info_clear)
	private View vClear;
	@ViewInject(id = R.id.group_info_send)
	private View vSend;
	@ViewInject(id = R.id.layout_parent)
	private View vParent;

	private AppContext appContext;
	private ForumDTO forumDTO;
	/**
	 * Starts as a plain member, so the members row does nothing until loadGroup finds the user
	 * among the members with another role.
	 */
	private String forumRole = FORUM_ROLE_PERSONAL;
	/**
	 * Replaced by the server's list on each successful load; pick offers people from it by role.
	 */
	private List<Members> members = new ArrayList<Members>();
	/**
	 * Both pop-ups are created on first use and kept; settingWindow stays null until the receive
	 * row is tapped, which showReceiveState checks.
	 */
	private GroupSettingPopupWindow settingWindow;
	private GroupMemberManagePopupWindow manageWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.char_group_info_layout);
		appContext = AppContext.getInstance();

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			forumDTO = (ForumDTO) bundle.get("ForumDTO");
		}
		// Without a group there is nothing to show, so the screen closes before any view is wired.
		if (forumDTO == null) {
			finish();
			return;
		}

		HeaderView headerView = new HeaderView(this, ViewType.CHAT);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.view_title_group_info);

		vMembers.setOnClickListener(this);
		vReceive.setOnClickListener(this);
		vClear.setOnClickListener(this);
		vSend.setOnClickListener(this);

		// The passed-in values are shown at once; loadGroup then replaces them with the server's,
		// and null means no toast when it finishes.
		showGroup();
		showReceiveState();
		loadGroup(null);
	}

	private void showGroup() {
		tvName.setText(forumDTO.getName());
		tvTotal.setText(getString(R.string.group_member_count, forumDTO.getTotal()));
		tvMembersCount.setText(String.valueOf(forumDTO.getTotal()));
		// A group with no positive id has no avatar address to build, so the default group picture
		// is used.
		if (forumDTO.getId() > 0) {
			appContext.getBitmapManager().displayForumAvatarImage(
					Constants.buildGroupAvatarUrl(httpUtils.getHost(), String.valueOf(forumDTO.getId())), ivAvatar);
		} else {
			appContext.getBitmapManager().loadBitmapFromDrawable(R.drawable.interaction_group, ivAvatar);
		}
	}

	/**
	 * Reads the group from the user's group list on the server: its name, size, notice and
	 * members. The group is also kept in the chat store, whose groups the chat service joins. done,
	 * if any, is shown then.
	 */
	private void loadGroup(final String done) {
		final String uid = appContext.getHost().getId();
		BaseTask<Void, ForumRecord> task = new BaseTask<Void, ForumRecord>() {
			@Override
			protected ForumRecord doInBackground(Void... params) {
				try {
					// The whole list of the user's groups is fetched and searched; a record
					// matches by numeric id or by chat group id, so a group passed in with only a
					// groupId is still found.
					String json = httpUtils.httpGetForString(appContext,
							httpUtils.getHost() + "services/lexin/forum/" + uid + "/list");
					ForumList list = new Gson().fromJson(json, ForumList.class);
					if (list != null && list.list != null) {
						for (ForumRecord record : list.list) {
							if (record.id == forumDTO.getId()
									|| (record.groupId != null && record.groupId.equals(forumDTO.getGroupId()))) {
								return record;
							}
						}
					}
				} catch (Exception e) {
					LogUtils.e("group info: " + e.getMessage());
					// The error goes out as an AlbumConnectException carrying the network error
					// text, and the task returns null.
					publishProgress(new AlbumConnectException(getString(R.string.ex_network_error)));
				}
				return null;
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<ForumRecord>() {
			@Override
			public void onSucess(ForumRecord record) {
				forumDTO.setId(record.id);
				forumDTO.setName(record.name);
				forumDTO.setTotal(record.total);
				forumDTO.setFieldId(record.fieldId);
				// A record without a groupId leaves the known one in place, so groupChatId keeps
				// pointing at the same room.
				if (!StringUtils.isEmpty(record.groupId)) {
					forumDTO.setGroupId(record.groupId);
				}
				members = record.members;
				// Reset before the scan so a user no longer among the members falls back to plain
				// member; if the id appears more than once, the last match wins.
				forumRole = FORUM_ROLE_PERSONAL;
				for (Members member : members) {
					if (uid.equals(member.getId())) {
						forumRole = member.getRole();
					}
				}
				tvNotice.setText(StringUtils.isEmpty(record.notice) ? getString(R.string.group_notice_none)
						: record.notice);
				showGroup();
				if (!StringUtils.isEmpty(done)) {
					FoxToast.showToast(GroupInfoActivity.this, done, Toast.LENGTH_SHORT);
				}
				// Stored after the screen is updated, with failures only logged, so a chat-store
				// problem does not undo the loaded group on screen.
				try {
					XmppDbTool.getInstance(appContext).insertSingleGroup(forumDTO);
				} catch (RuntimeException e) {
					LogUtils.e("group not stored: " + e.getMessage());
				}
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				FoxToast.showWarning(GroupInfoActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	/** The group chat id: the chat room of the group. */
	private String groupChatId() {
		// Example: groupId "g42" gives "g42"; an empty groupId with id 42 gives "42". Clearing
		// history and opening the chat both use this, so they address the same conversation.
		return !StringUtils.isEmpty(forumDTO.getGroupId()) ? forumDTO.getGroupId() : String.valueOf(forumDTO.getId());
	}

	private int receiveState() {
		NativeSetting setting = NativeUtils.getInstance(appContext).getNativeSettings();
		// No stored settings counts as receive and notify.
		return setting == null || setting.isGroupNotice() ? RECEIVE_ALERT : UNRECEIVE;
	}

	private void showReceiveState() {
		tvReceive.setText(receiveState() == RECEIVE_ALERT ? R.string.group_setting_receive_alert
				: R.string.group_setting_unreceive);
		// Keeps a setting pop-up that is already built in step with the row after a change.
		if (settingWindow != null) {
			settingWindow.noticeRefresh(receiveState());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.group_info_members:
			// Plain members get no reaction from the members row.
			if (!FORUM_ROLE_PERSONAL.equals(forumRole)) {
				if (manageWindow == null) {
					manageWindow = new GroupMemberManagePopupWindow(this, vParent, forumRole);
				}
				manageWindow.show();
			}
			break;
		case R.id.group_info_receive:
			if (settingWindow == null) {
				settingWindow = new GroupSettingPopupWindow(this, vParent);
			}
			settingWindow.noticeRefresh(receiveState());
			settingWindow.show();
			break;
		case R.id.group_info_clear:
			confirmClear();
			break;
		case R.id.group_info_send:
			// The info screen closes once the chat is opened.
			UIUtils.toChatView(this, groupChatId(), forumDTO);
			finish();
			break;
		// These rows are in settingWindow, which the receive row has created by then.
		case R.id.ll_receive_alert:
			settingWindow.hide();
			syncGroupNotice(true);
			break;
		case R.id.ll_unreceive:
			settingWindow.hide();
			syncGroupNotice(false);
			break;
		case R.id.ll_add_group_members:
			// Everyone already in the group, whatever the role, is passed to the picker for
			// adding.
			pick(R.string.popup_add_group_member, Constants.FROM_GROUP_MEMBERS_VIEW, "members/add",
					FORUM_ROLE_CREATER, FORUM_ROLE_ADMIN, FORUM_ROLE_PERSONAL);
			break;
		case R.id.ll_delete_group_members:
			// an admin removes members, not admins
			pick(R.string.popup_delete_group_member, Constants.FROM_GROUP_MEMBER_VIEW, "members/delete",
					FORUM_ROLE_PERSONAL, FORUM_ROLE_CREATER.equals(forumRole) ? FORUM_ROLE_ADMIN : FORUM_ROLE_PERSONAL);
			break;
		case R.id.ll_add_admin_setting:
			// Only plain members are offered as new admins, and only admins for removal.
			pick(R.string.popup_add_admin, Constants.FROM_GROUP_MEMBER_VIEW, "admin/add", FORUM_ROLE_PERSONAL);
			break;
		case R.id.ll_delete_admin_setting:
			pick(R.string.popup_delete_admin, Constants.FROM_GROUP_MEMBER_VIEW, "admin/delete", FORUM_ROLE_ADMIN);
			break;
		case R.id.ll_cancel:
			// The cancel row can come from either pop-up, so both are closed if they exist.
			if (settingWindow != null) {
				settingWindow.hide();
			}
			if (manageWindow != null) {
				manageWindow.hide();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the contact tree (viewType) to pick people, the members of the given roles, and posts
	 * them to the group's action; the group is then read again.
	 */
	private void pick(int title, String viewType, final String action, String... roles) {
		// Reached only from the management pop-up rows, so manageWindow exists.
		manageWindow.hide();
		List<User> users = new ArrayList<User>();
		for (Members member : members) {
			if (Arrays.asList(roles).contains(member.getRole())) {
				User user = new User();
				// Member ids must be numeric strings to become user ids here.
				user.setUserId(Long.parseLong(member.getId()));
				user.setName(member.getName());
				users.add(user);
			}
		}
		ContactsFragment picker = new ContactsFragment();
		picker.setPicker(title, viewType, users, new ContactsFragment.OnPickedListener() {
			@Override
			public void onPicked(String ids) {
				Map<String, Object> form = new HashMap<String, Object>();
				// ids is posted as the picker gives it, under the form key "ids".
				form.put("ids", ids);
				// Example: user 7, group 42 and action "admin/add" give the path
				// forum/7/42/admin/add, passed to postTask with R.string.fail_msg.
				BaseTask<Void, String> task = postTask("forum/" + appContext.getHost().getId() + "/" + forumDTO.getId()
						+ "/" + action, form, R.string.fail_msg);
				task.setTaskListener(new BaseTask.TaskListener<String>() {
					@Override
					public void onSucess(String message) {
						// The server's reply text becomes the toast shown after the reload, and
						// the reload also refreshes role and members.
						loadGroup(message);
					}

					@Override
					public void onFailed(AlbumConnectException e) {
						FoxToast.showWarning(GroupInfoActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
					}
				});
				task.execute();
			}
		});
		UIhelper.addFragmentToStack(this, picker);
	}

	private void confirmClear() {
		FoxConfirmDialog dialog = new FoxConfirmDialog(this, R.string.clear_chat_record, R.string.clear_chat_record_confirm);
		dialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				XmppMsg msg = new XmppMsg();
				// Only the group id is set, so the conversation is picked by the same id the chat
				// is opened with.
				msg.setGroupId(groupChatId());
				XmppDbTool.getInstance(appContext).deleteOneConversation(msg);
				FoxToast.showToast(GroupInfoActivity.this, R.string.clear_chat_record_done, Toast.LENGTH_SHORT);
			}
		}).setOnNegativeButtonClickListener(null).setPositiveButtonText(R.string.sys_delete_now)
				.setNegativeButtonText(R.string.sys_delete_cancel);
		dialog.show();
	}

	/**
	 * Turns the group message reminders on or off on the server (setNoticeConfig, isGroupNotice)
	 * and, when it accepted, in the stored settings the notifications follow.
	 */
	private void syncGroupNotice(final boolean on) {
		final String uid = appContext.getHost().getId();
		BaseTask<Void, Boolean> task = new BaseTask<Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					Map<String, Object> map = new HashMap<String, Object>();
					// Passed to formatUrl as isGroupNotice with the chosen true or false.
					map.put("isGroupNotice", on);
					String url = httpUtils.formatUrl(httpUtils.getHost() + "services/lexin/" + uid + "/setNoticeConfig", map);
					String result = httpUtils.httpGetForString(appContext, url);
					// A reply without success, or with success false, counts as refused.
					return new JSONObject(result).optBoolean("success");
				} catch (Exception e) {
					publishProgress(new AlbumConnectException(getString(R.string.ex_network_error)));
				}
				return null;
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<Boolean>() {
			@Override
			public void onSucess(Boolean result) {
				// The local setting changes only after the server accepted, so the two stay in
				// step.
				if (result) {
					NativeSetting setting = NativeUtils.getInstance(appContext).getNativeSettings();
					setting.setUserId(uid);
					setting.setGroupNotice(on);
					try {
						// Saved to the database for later runs and set in NativeUtils for this
						// one; a database failure is only logged, and the in-memory setting is
						// still updated.
						DbManager.getCloverDbUtils(appContext).saveOrUpdate(setting);
					} catch (DbException e) {
						LogUtils.e(e.getMessage());
					}
					NativeUtils.getInstance(appContext).setNativeSetting(setting);
					showReceiveState();
				} else {
					FoxToast.showWarning(GroupInfoActivity.this, R.string.fail_msg, Toast.LENGTH_SHORT);
				}
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				FoxToast.showWarning(GroupInfoActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}
}
