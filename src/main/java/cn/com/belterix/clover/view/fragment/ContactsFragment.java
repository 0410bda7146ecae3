/*
 * Builds the address book from nested LinearLayouts rather than a list. Each ContactGroup becomes
 * a row with a hidden box of its sub groups and people, mirrored in a TreeNode tree that the row
 * holders use for ticks and titles. Loading runs fetchContactGroups in a task; that method prefers
 * the server, stores what it gets through DBContactsHelper and falls back to the stored copy.
 * render then redraws everything from groups plus the user's forums. setCallFlag and setPicker
 * must be called before onCreateView, which reads them to choose the title, the header buttons and
 * the data source.
 */
package cn.com.belterix.clover.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.ClassRoomApi;
import cn.com.belterix.clover.album.api.ClassRoomApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.clover.common.MsgObservable;
import cn.com.belterix.clover.dialog.RTListWindow;
import cn.com.belterix.clover.dialog.SearchDialog;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.entity.OperItem;
import cn.com.belterix.clover.holder.ContactGroupViewHolder;
import cn.com.belterix.clover.holder.GroupItemViewHolder;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.ContactGroup;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.model.TreeNode;
import cn.com.belterix.clover.model.User;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;
import cn.com.belterix.clover.utils.DBContactsHelper;
import cn.com.belterix.clover.utils.UIUtils;
import cn.com.belterix.clover.view.AddfriendsView;
import cn.com.belterix.clover.view.ChatGroupView;
import cn.com.belterix.clover.widget.FoxToast;

import com.google.gson.Gson;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocFragment;
import com.lidroid.xutils.util.LogUtils;
import com.tools.HttpUtils;
import com.utils.CollectionUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The address book: the user's contacts as a tree of groups (friends, colleagues, teachers,
 * students and parents per class...) and the user's groups, with a search over all of them. A
 * person opens his profile; with the call flag set (the "call" menu of the main screen) a person
 * opens a chat with him at once. The tree comes from the server and is kept in the clover
 * database for when the server cannot be reached. As a picker (setPicker) its rows tick boxes.
 */
public class ContactsFragment extends FoxIocFragment implements View.OnClickListener, Observer {

	/** The {"success":..,"list":[groups]} reply of the contact tree. */
	static class ContactTree extends MsgResult {
		/**
		 * Groups of the reply. When this is null, fetchContactGroups treats the reply as if the
		 * server had failed.
		 */
		List<ContactGroup> list;
	}

	/** Gets the ids, joined by commas, of the people picked. */
	public interface OnPickedListener {
		void onPicked(String ids);
	}

	/** Id of the fixed friends group. */
	private static final long GROUP_FRIENDS = 5L;

	@ViewInject(id = R.id.header_back)
	private View backV;
	@ViewInject(id = R.id.header_title)
	private TextView titleTv;
	@ViewInject(id = R.id.header_plus)
	private View plusV;
	@ViewInject(id = R.id.header_operate)
	private TextView okTv;
	@ViewInject(id = R.id.contacts_search)
	private View searchV;
	@ViewInject(id = R.id.contacts_tree)
	private LinearLayout treeLayout;
	@ViewInject(id = R.id.contacts_loading)
	private View loadingV;
	@ViewInject(id = R.id.contacts_empty)
	private TextView emptyTv;

	/**
	 * Read only when a person row or search hit is opened: true opens a chat, false opens the
	 * profile.
	 */
	private boolean callFlag;
	private AppContext appContext;
	/**
	 * Top groups currently drawn, replaced whole by each load. It can become null when
	 * fetchContactGroups finds nothing, and render treats that as empty.
	 */
	private List<ContactGroup> groups = new ArrayList<ContactGroup>();
	private SearchDialog searchDialog;
	private RTListWindow menuWindow;
	/**
	 * Created with the fragment, so it posts to the thread that made it. update uses it to run
	 * removals on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set only by setPicker, together with viewType and pickedListener. A non-null viewType is
	 * what turns the screen into a picker.
	 */
	private int pickTitle;
	private String viewType;
	/**
	 * People already in the group. In member view they are the only rows; in members view they are
	 * flagged as had and their rows cannot be ticked.
	 */
	private List<User> members;
	private OnPickedListener pickedListener;

	/**
	 * True when the user is picking someone to talk to: a person then opens the chat directly.
	 */
	public void setCallFlag(boolean callFlag) {
		this.callFlag = callFlag;
	}

	/**
	 * Makes the tree a picker for a group, titled title: with Constants.FROM_GROUP_MEMBERS_VIEW
	 * of the contacts, members had; with FROM_GROUP_MEMBER_VIEW of the members alone.
	 */
	public void setPicker(int title, String viewType, List<User> members, OnPickedListener listener) {
		this.pickTitle = title;
		this.viewType = viewType;
		this.members = members;
		this.pickedListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = AppContext.getInstance();
		MsgObservable.getInstance().addObserver(this);
	}

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.contacts_fragment, null);
		// A picker shows its own title; otherwise the call flag chooses between the call and
		// contacts titles.
		titleTv.setText(viewType != null ? pickTitle : callFlag ? R.string.call : R.string.contacts);
		backV.setOnClickListener(this);
		plusV.setOnClickListener(this);
		searchV.setOnClickListener(this);
		// A picker hides the add and search buttons and shows a confirm button that returns the
		// ticked ids.
		if (viewType != null) {
			plusV.setVisibility(View.GONE);
			searchV.setVisibility(View.GONE);
			okTv.setVisibility(View.VISIBLE);
			okTv.setText(R.string.confirm);
			okTv.setOnClickListener(this);
		}
		// Member view needs no server call: the given members form one group with id 0 and are
		// drawn at once.
		if (Constants.FROM_GROUP_MEMBER_VIEW.equals(viewType)) {
			ContactGroup group = new ContactGroup(getString(R.string.group_member), 0L);
			group.setList(members);
			groups.add(group);
			render();
		} else {
			loadContacts();
		}
		return root;
	}

	@Override
	public void onDestroy() {
		// Unregisters so the shared observable stops calling a destroyed fragment.
		MsgObservable.getInstance().deleteObserver(this);
		if (searchDialog != null) {
			searchDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.header_plus:
			showMenu(v);
			break;
		case R.id.contacts_search:
			showSearch();
			break;
		case R.id.header_operate:
			// Collects the ticked ids across all groups and sub groups, pops this screen, then
			// reports the ids. With nothing ticked, the listener is not called.
			List<String> ids = new ArrayList<String>();
			if (groups != null) {
				picked(groups, ids);
			}
			getActivity().getSupportFragmentManager().popBackStack();
			if (!ids.isEmpty()) {
				pickedListener.onPicked(TextUtils.join(",", ids));
			}
			break;
		default:
			break;
		}
	}

	/********************************* loading **********************************/

	private void loadContacts() {
		// The loading view shows while the task runs; render hides it again on either outcome.
		loadingV.setVisibility(View.VISIBLE);
		emptyTv.setVisibility(View.GONE);
		BaseTask<Void, List<ContactGroup>> task = new BaseTask<Void, List<ContactGroup>>() {
			@Override
			protected List<ContactGroup> doInBackground(Void... params) {
				return fetchContactGroups(mContext);
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<List<ContactGroup>>() {
			@Override
			public void onSucess(List<ContactGroup> result) {
				if (getActivity() == null) {
					return;
				}
				// The result may be null when neither the server nor the store had a tree. render
				// then shows only the forums, or the empty text.
				groups = result;
				// Shares the new tree through the app context.
				appContext.setGroupList(result);
				render();
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				if (getActivity() == null) {
					return;
				}
				// A failed task keeps whatever groups already held and redraws it.
				render();
				FoxToast.showWarning(getActivity(), R.string.ex_network_error, Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	/**
	 * The contact tree of the user, from the server (and then stored in the clover database), or
	 * the stored one when the server cannot be reached; null when there is neither.
	 */
	public static List<ContactGroup> fetchContactGroups(Context context) {
		// Any exception from the request or the parsing is logged and falls through to the stored
		// tree.
		try {
			ClassRoomApi api = new ClassRoomApiImpl();
			String json = api.loadContacts(context);
			ContactTree tree = new Gson().fromJson(json, ContactTree.class);
			// Only a successful reply with a list replaces the stored tree. A reply without
			// success or without a list falls back as a failure does.
			if (tree != null && tree.isSuccess() && tree.list != null) {
				List<ContactGroup> result = normalize(tree.list);
				DBContactsHelper helper = DBContactsHelper.getInstance();
				// The store is emptied before saving, so groups missing from the new tree do not
				// linger.
				helper.deleteAll();
				helper.saveAll(result);
				return result;
			}
		} catch (Exception e) {
			LogUtils.e("contacts: " + e.getMessage());
		}
		return DBContactsHelper.getInstance().findAll();
	}

	/**
	 * The fixed top groups get the names the stored tree is read back with (DBContactsHelper),
	 * and every member row carries the name and id of its group.
	 */
	private static List<ContactGroup> normalize(List<ContactGroup> source) {
		List<ContactGroup> result = new ArrayList<ContactGroup>();
		for (ContactGroup group : source) {
			if (group == null) {
				continue;
			}
			// A fixed top group takes its name from a string resource chosen by the user's role;
			// any other group keeps the server's name.
			int nameRes = fixedGroupName(group.getId());
			String name = nameRes != 0 ? AppContext.getInstance().getString(nameRes) : group.getName();
			result.add(copy(group, name));
		}
		return result;
	}

	/**
	 * Builds a new group with the given name but reuses the server's User objects, stamping each
	 * with this group's name and id. Sub groups are copied recursively under their own names, so
	 * only top groups are renamed.
	 */
	private static ContactGroup copy(ContactGroup group, String name) {
		ContactGroup copy = new ContactGroup(name, group.getId());
		List<User> users = new ArrayList<User>();
		if (group.getList() != null) {
			for (User user : group.getList()) {
				user.setGname(name);
				user.setGroupId(group.getId());
				users.add(user);
			}
		}
		copy.setList(users);
		if (!group.isLeaf()) {
			for (ContactGroup child : group.getChilds()) {
				copy.addChild(copy(child, child.getName()));
			}
		}
		return copy;
	}

	/**
	 * Name of a fixed top group for the user's role, as DBContactsHelper names it; 0 for others.
	 */
	private static int fixedGroupName(long id) {
		// The mapping depends on the host type. Types 4 and 7 share one set, types 6 and 5 each
		// have their own, and any other type keeps every server name. For example, id 5 under type
		// 6 gives friends_friends, while id 2 under type 4 gives 0.
		int type = AppContext.getInstance().getHost().getType();
		if (type == 4 || type == 7) {
			if (id == 5) return R.string.friends_friends;
			if (id == 6) return R.string.friends_colleagoe;
			if (id == 4) return R.string.view_note_publish_teacher_visual_for_my_student;
			if (id == 3) return R.string.friends_stuparents;
		} else if (type == 6) {
			if (id == 5) return R.string.friends_friends;
			if (id == 2) return R.string.friends_myteacher;
			if (id == 3) return R.string.friends_myparent;
			if (id == 4) return R.string.friends_mystudent;
		} else if (type == 5) {
			if (id == 2) return R.string.friends_classteacher;
			if (id == 4) return R.string.friends_mychild;
			if (id == 3) return R.string.friends_stuparents;
		}
		return 0;
	}

	/********************************* the tree **********************************/

	private void render() {
		// The tree is rebuilt from scratch each time, so groups that were expanded start collapsed
		// again.
		loadingV.setVisibility(View.GONE);
		treeLayout.removeAllViews();
		List<ContactGroup> shown = new ArrayList<ContactGroup>();
		if (groups != null) {
			shown.addAll(groups);
		}
		// The forums group is added only outside picker mode, after all contact groups.
		ContactGroup forums = viewType == null ? forumGroup() : null;
		if (forums != null) {
			shown.add(forums);
		}
		for (ContactGroup group : shown) {
			treeLayout.addView(buildGroup(null, group, 0));
		}
		emptyTv.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * The user's groups as a group of the tree; their rows carry the forum ids.
	 */
	private ContactGroup forumGroup() {
		List<ForumDTO> forums = appContext.getForumList();
		// Falls back to the XMPP store when the app context holds no forum list. With neither, no
		// forums group is shown.
		if (CollectionUtils.isEmpty(forums)) {
			forums = XmppDbTool.getInstance(appContext).getGroupList();
		}
		if (CollectionUtils.isEmpty(forums)) {
			return null;
		}
		List<User> users = new ArrayList<User>();
		for (ForumDTO forum : forums) {
			users.add(forum.toUser());
		}
		// Id -1 sets this group apart from the server's group ids.
		ContactGroup group = new ContactGroup(getString(R.string.contacts_my_groups), -1L);
		group.setList(users);
		return group;
	}

	private View buildGroup(TreeNode parent, ContactGroup group, int depth) {
		// Each group gets a TreeNode linked under its parent, so a person's checkbox can reach its
		// group's holder to update the title.
		final TreeNode node = new TreeNode(group);
		final ContactGroupViewHolder holder = new ContactGroupViewHolder(getActivity());
		node.setViewHolder(holder);
		if (parent != null) {
			parent.addChild(node);
		}

		LinearLayout box = new LinearLayout(getActivity());
		box.setOrientation(LinearLayout.VERTICAL);
		View row = holder.getView();
		// Checkboxes show only in picker mode.
		holder.toggleSelectionMode(viewType != null);
		// The indent grows with depth: if padding_large is 16 px, a depth-2 row gets 32 px of
		// extra left padding.
		row.setPadding(row.getPaddingLeft() + depth * indent(), row.getPaddingTop(), row.getPaddingRight(),
				row.getPaddingBottom());
		box.addView(row);

		final LinearLayout children = new LinearLayout(getActivity());
		children.setOrientation(LinearLayout.VERTICAL);
		// Children start hidden; a tap on the group row expands or collapses them.
		children.setVisibility(View.GONE);
		if (!group.isLeaf()) {
			for (ContactGroup child : group.getChilds()) {
				children.addView(buildGroup(node, child, depth + 1));
			}
		}
		if (group.getList() != null) {
			for (User user : group.getList()) {
				children.addView(buildUser(node, user, depth + 1));
			}
		}
		box.addView(children);

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean expand = children.getVisibility() != View.VISIBLE;
				// Expanding shows the children only when the holder's toggle returns true;
				// collapsing always hides them.
				if (holder.toggle(expand) || !expand) {
					children.setVisibility(expand ? View.VISIBLE : View.GONE);
				}
			}
		});
		return box;
	}

	private View buildUser(final TreeNode parent, final User user, int depth) {
		final TreeNode node = new TreeNode(user);
		final GroupItemViewHolder holder = new GroupItemViewHolder(getActivity());
		node.setViewHolder(holder);
		// parent is never null here, because people are only added from buildGroup.
		parent.addChild(node);
		// In members view, people already in the group are flagged as had, so their rows cannot be
		// ticked.
		if (Constants.FROM_GROUP_MEMBERS_VIEW.equals(viewType)) {
			user.setHas(members.contains(user));
		}
		// A ticked box recounts its group's title.
		holder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton box, boolean isChecked) {
				parent.getViewHolder().UpdateTitle(isChecked);
			}
		});
		View row = holder.getView();
		holder.toggleSelectionMode(viewType != null);
		row.setPadding(row.getPaddingLeft() + depth * indent(), row.getPaddingTop(), row.getPaddingRight(),
				row.getPaddingBottom());
		// A non-null forum id marks a row from the forums group.
		if (user.getForumId() != null) {
			// A group row shows the group's picture, not a person's.
			HttpUtils httpUtils = (HttpUtils) BeanFactoryProxy.getBean(BeanFactoryProxy.HTTP_U);
			ImageView icon = (ImageView) row.findViewById(R.id.view_item_contact_child_icon);
			appContext.getBitmapManager().displayForumAvatarImage(
					Constants.buildGroupAvatarUrl(httpUtils.getHost(), user.getForumId()), icon);
		}
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Outside picker mode a tap opens the person or group. In picker mode it flips the
				// tick, unless the person is already a member.
				if (viewType == null) {
					openUser(user);
				} else if (!user.isHas()) {
					holder.toggle(!node.isSelected());
				}
			}
		});
		return row;
	}

	/** Ids of the people ticked in the groups and their sub groups, each once. */
	private static void picked(List<ContactGroup> groups, List<String> ids) {
		for (ContactGroup group : groups) {
			if (group.getList() != null) {
				for (User user : group.getList()) {
					// Ids are compared as strings, so a person listed under two groups is reported
					// once.
					String id = String.valueOf(user.getUserId());
					if (user.isChecked() && !ids.contains(id)) {
						ids.add(id);
					}
				}
			}
			// Recurses into the sub groups with the same id list, so ids come out depth first.
			picked(group.getChilds(), ids);
		}
	}

	private int indent() {
		return getResources().getDimensionPixelSize(R.dimen.padding_large);
	}

	private void openUser(User user) {
		// Forum rows open the group chat, passing the ForumDTO that findForum returns.
		if (user.getForumId() != null) {
			ForumDTO forum = findForum(user.getForumId());
			Intent intent = new Intent(getActivity(), ChatGroupView.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("ForumDTO", forum);
			intent.putExtras(bundle);
			startActivity(intent);
			return;
		}
		String uid = String.valueOf(user.getUserId());
		// In call mode a person opens a chat; otherwise his profile page opens with his role.
		if (callFlag) {
			UIUtils.toChatView(getActivity(), uid, user.getName());
		} else {
			String role = new ContactItem(user, null, null).getRole();
			UIhelper.toSinature(getActivity(), uid, role, user.getName(), true);
		}
	}

	private ForumDTO findForum(String forumId) {
		List<ForumDTO> forums = appContext.getForumList();
		if (CollectionUtils.isEmpty(forums)) {
			forums = XmppDbTool.getInstance(appContext).getGroupList();
		}
		if (forums != null) {
			for (ForumDTO forum : forums) {
				if (forumId.equals(String.valueOf(forum.getId()))) {
					return forum;
				}
			}
		}
		// When no forum matches, a bare ForumDTO carrying only the id is returned. The id must be
		// numeric for parseLong.
		ForumDTO forum = new ForumDTO();
		forum.setId(Long.parseLong(forumId));
		return forum;
	}

	/********************************* search, menu **********************************/

	private void showSearch() {
		// The dialog and its listener are built once and then reused; onDestroy dismisses the
		// dialog.
		if (searchDialog == null) {
			searchDialog = new SearchDialog(getActivity(), handler);
			searchDialog.setActivity(getActivity(), true);
			searchDialog.setOnItemClickListener(new SearchDialog.DialogItemClickListener() {
				@Override
				public boolean onItemClickListener(AdapterView<?> parent, ContactItem item) {
					// Groups and, without the call flag, people open as in the tree.
					if ("forum".equals(item.getStatus())) {
						ForumDTO forum = findForum(item.getForumId());
						Intent intent = new Intent(getActivity(), ChatGroupView.class);
						Bundle bundle = new Bundle();
						bundle.putParcelable("ForumDTO", forum);
						intent.putExtras(bundle);
						startActivity(intent);
						return true;
					}
					// For a person in call mode the listener returns false, leaving the hit to the
					// dialog.
					if (!callFlag) {
						UIhelper.toSinature(getActivity(), item.getUid(), item.getRole(), item.getName(), true);
						return true;
					}
					return false;
				}
			});
		}
		searchDialog.show();
	}

	private void showMenu(View anchor) {
		// The menu is built once. Position 0 opens the add-friend screen; any other position
		// reloads the tree.
		if (menuWindow == null) {
			menuWindow = new RTListWindow(getActivity());
			List<OperItem> items = new ArrayList<OperItem>();
			items.add(new OperItem(R.drawable.icon_plus_pure_black, R.string.add_friend));
			items.add(new OperItem(R.drawable.icon_trans, R.string.contacts_refresh));
			menuWindow.setList(items);
			menuWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					menuWindow.dismiss();
					if (position == 0) {
						startActivity(new Intent(getActivity(), AddfriendsView.class));
					} else {
						loadContacts();
					}
				}
			});
		}
		menuWindow.show(anchor);
	}

	/********************************* friend removed **********************************/

	/**
	 * SignatureActivity announces a removed friend (TYPE_REFRESH_CONTACT_CACHE with the user id):
	 * he leaves the friends group, the search and the chat list.
	 */
	@Override
	public void update(Observable observable, Object data) {
		// Other notifications from the shared observable are ignored.
		if (!(data instanceof Message)) {
			return;
		}
		Message msg = (Message) data;
		if (msg.what == MsgObservable.TYPE_REFRESH_CONTACT_CACHE && msg.obj != null) {
			final String uid = msg.obj.toString();
			// The observable calls observers on whatever thread notifies it, so the removal is
			// posted to the handler.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeFriend(uid);
				}
			});
		}
	}

	private void removeFriend(String uid) {
		if (groups != null) {
			for (ContactGroup group : groups) {
				// Only the fixed friends group (GROUP_FRIENDS) loses the user; other groups keep
				// him.
				if (group.getId() == GROUP_FRIENDS && group.getList() != null) {
					// Removing through the iterator allows deleting while scanning, and drops
					// every row with that id.
					Iterator<User> it = group.getList().iterator();
					while (it.hasNext()) {
						if (uid.equals(String.valueOf(it.next().getUserId()))) {
							it.remove();
						}
					}
				}
			}
		}
		// Also removes him from the app context and the XMPP store, so the search and the chat
		// list drop him too.
		appContext.deleteFriend(uid);
		appContext.resetGroupList();
		XmppDbTool.getInstance(appContext).deleteFriend(uid);
		// Redraws only while the tree layout exists and the fragment has an activity.
		if (getActivity() != null && treeLayout != null) {
			render();
		}
	}
}
