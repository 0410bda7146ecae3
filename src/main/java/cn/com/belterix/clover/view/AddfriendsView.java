/*
 * Loads the friend requests the user received into a list where each can be accepted or refused,
 * and offers a search dialog whose results can be sent a friend request with a short note.
 * Received requests live in the applies list, which backs ApplyAdapter: loadApplies replaces its
 * contents, and answerApply changes one entry's state in place. A search builds a fresh list from
 * the app's contact search items, may add one user found on the server by account id, and hands
 * the result to ResultAdapter through showResults. sendApply marks a result as requested by
 * selecting it, which the adapter draws as a disabled button. Every server call runs in a
 * BaseTask, and its listener updates the views.
 */
package cn.com.belterix.clover.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ArrayListAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.ProfileModle;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.FindProfileTask;
import cn.com.belterix.clover.album.tools.TaskFactory;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.dialog.SearchListDialog;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.model.User;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.lechat.core.model.XmppMsgController;
import cn.com.belterix.exception.HttpException;

import com.google.gson.Gson;
import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.lidroid.xutils.util.LogUtils;
import com.tools.HttpUtils;
import com.utils.BitmapManager;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Finding and adding friends: a search (by name among the known contacts, by account id on the
 * server) whose results can be sent a friend request, and the friend requests the user received,
 * which are accepted or refused here.
 */
public class AddfriendsView extends FoxIocActivity implements View.OnClickListener {

	/**
	 * Reply of a friend request (and of accepting or refusing one): {"success":..,"message":..}.
	 */
	public static class ApplyResult {

		/**
		 * Gson fills these fields from the reply. A reply without a success key leaves success
		 * false, so it counts as a failure.
		 */
		private boolean success;
		private String message;

		public boolean isSuccess() {
			return success;
		}

		public String getMessage() {
			return message;
		}
	}

	/**
	 * One received friend request, as the server lists it.
	 */
	static class FriendApply {
		/**
		 * id is the sender's user id: it goes into the accept or refuse url and the avatar url.
		 * name and role are passed on when the row is tapped, and script is the note shown under
		 * the name.
		 */
		String id;
		String name;
		String role;
		String requestId;
		String script;
		/** 0 waiting, 1 accepted, 2 refused (kept on the screen only). */
		int state;
	}

	/**
	 * Parsed together with MsgResult's success and message fields. list stays null when the reply
	 * has no list key.
	 */
	static class FriendApplyList extends MsgResult {
		List<FriendApply> list;
	}

	/**
	 * Only page 1 is requested, so at most this many requests are ever shown; no later page is
	 * fetched.
	 */
	private static final int APPLY_LIMIT = 50;

	@ViewInject(id = R.id.add_friend_search)
	private View vSearch;
	@ViewInject(id = R.id.add_friend_apply_list)
	private ListView lvApplies;
	@ViewInject(id = R.id.add_friend_apply_empty)
	private TextView tvEmpty;

	@Inject
	private HttpUtils httpUtils;

	private AppContext appContext;
	private HeaderView headerView;
	private BitmapManager bmManager;
	/**
	 * The backing data of ApplyAdapter. It is cleared and refilled on each load, and answerApply
	 * sets an entry's state directly.
	 */
	private final List<FriendApply> applies = new ArrayList<FriendApply>();
	private ApplyAdapter applyAdapter;
	/**
	 * searchDialog and resultAdapter are created together on the first showSearch and are null
	 * until then. search() and showResults() use both, so they only run from the dialog.
	 */
	private SearchListDialog<ContactItem> searchDialog;
	private ResultAdapter resultAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_contacts_add_friend);
		appContext = AppContext.getInstance();
		bmManager = appContext.getBitmapManager();

		headerView = new HeaderView(this, ViewType.CONTACTS);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.add_friend);

		vSearch.setOnClickListener(this);
		applyAdapter = new ApplyAdapter();
		lvApplies.setAdapter(applyAdapter);
		lvApplies.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes applies directly, because ApplyAdapter's getCount is
				// applies.size() and the list has no header rows.
				FriendApply apply = applies.get(position);
				UIhelper.toSinature(AddfriendsView.this, apply.id, apply.role, apply.name);
			}
		});

		// The requests are shown now, so their events no longer count as unread.
		XmppMsgController.Factory.create(0).resert(SysType.NEW_APPLY);
		XmppMsgController.Factory.create(0).resert(SysType.APPLY_SUCCESS);
		loadApplies();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_friend_search:
			showSearch();
			break;
		default:
			break;
		}
	}

	/********************************* received requests **********************************/

	private void loadApplies() {
		// Builds the list url from the host's user id plus page=1 and limit=50, which formatUrl
		// adds, then GETs it and parses the reply with Gson, all off the main thread.
		BaseTask<Void, FriendApplyList> task = new BaseTask<Void, FriendApplyList>() {
			@Override
			protected FriendApplyList doInBackground(Void... params) {
				try {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("page", 1);
					map.put("limit", APPLY_LIMIT);
					String url = httpUtils.formatUrl(httpUtils.getHost() + "services/lexin/"
							+ appContext.getHost().getId() + "/friend/apply/list", map);
					String json = httpUtils.httpGetForString(appContext, url);
					FriendApplyList list = new Gson().fromJson(json, FriendApplyList.class);
					// A reply with success=false publishes its own message as the failure. A null
					// parse, as from an empty reply, is returned without publishing anything.
					if (list != null && !list.isSuccess()) {
						publishProgress(new AlbumConnectException(list.getMsg()));
						return null;
					}
					return list;
				} catch (Exception e) {
					LogUtils.e("friend requests: " + e.getMessage());
					publishProgress(new AlbumConnectException(getString(R.string.ex_network_error)));
				}
				return null;
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<FriendApplyList>() {
			@Override
			public void onSucess(FriendApplyList result) {
				// Clearing first makes a reload replace the rows instead of appending to them. A
				// reply without a list leaves the screen empty.
				applies.clear();
				if (result.list != null) {
					applies.addAll(result.list);
				}
				updateApplies();
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				// The rows from the last successful load stay, and the empty text is set to match
				// them.
				updateApplies();
				FoxToast.showWarning(AddfriendsView.this, e.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	private void updateApplies() {
		applyAdapter.notifyDataSetChanged();
		// The empty text shows only when there are no requests at all. Answered ones still count,
		// since they stay in the list.
		tvEmpty.setVisibility(applies.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Accepts (or refuses) the request of the person who sent it.
	 */
	private void answerApply(final FriendApply apply, final boolean accept) {
		BaseTask<Void, ApplyResult> task = new BaseTask<Void, ApplyResult>() {
			@Override
			protected ApplyResult doInBackground(Void... params) {
				try {
					// The url names the host and the sender, for example host 42 accepting sender
					// 7 gives services/lexin/42/friend/7/accept. The form repeats both ids as uid
					// and fuid.
					String url = httpUtils.getHost() + "services/lexin/" + appContext.getHost().getId()
							+ "/friend/" + apply.id + (accept ? "/accept" : "/refuse");
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("uid", appContext.getHost().getId());
					map.put("fuid", apply.id);
					String json = httpUtils.httpPostForString(appContext, url, map, null);
					// A Gson parse error is a RuntimeException, so the catch below reports it as a
					// network error too.
					return new Gson().fromJson(json, ApplyResult.class);
				} catch (Exception e) {
					LogUtils.e("friend request answer: " + e.getMessage());
					publishProgress(new AlbumConnectException(getString(R.string.ex_network_error)));
				}
				return null;
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<ApplyResult>() {
			@Override
			public void onSucess(ApplyResult result) {
				if (result.isSuccess()) {
					// The new state exists only in memory; the next loadApplies replaces it with
					// the server's list. After the redraw the row hides its buttons and shows the
					// accepted or refused text.
					apply.state = accept ? 1 : 2;
					applyAdapter.notifyDataSetChanged();
					// On success a toast appears only when the server sent a message. A failure
					// always warns, falling back to fail_msg.
					if (!StringUtils.isEmpty(result.getMessage())) {
						FoxToast.showToast(AddfriendsView.this, result.getMessage(), Toast.LENGTH_SHORT);
					}
				} else {
					FoxToast.showWarning(AddfriendsView.this, StringUtils.isEmpty(result.getMessage())
							? getString(R.string.fail_msg) : result.getMessage(), Toast.LENGTH_SHORT);
				}
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				FoxToast.showWarning(AddfriendsView.this, e.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	/********************************* search and request **********************************/

	private void showSearch() {
		// The dialog and its adapter are built once and reused, so reopening the dialog shows the
		// last results until a new query is sent.
		if (searchDialog == null) {
			resultAdapter = new ResultAdapter();
			searchDialog = new SearchListDialog<ContactItem>(this, resultAdapter) {
				@Override
				public void onQuerySubmit(String search) {
					// The query is trimmed before searching, so input made only of spaces becomes
					// empty and search() ignores it.
					search(search.trim());
				}
			};
			searchDialog.setSync(false);
			searchDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Positions index the adapter's current list, which showResults replaced last.
					ContactItem item = resultAdapter.itemAt(position);
					UIhelper.toSinature(AddfriendsView.this, item.getUid(), item.getRole(), item.getName());
				}
			});
		}
		searchDialog.show();
	}

	/**
	 * Known contacts whose name (or its spelling) contains the keyword; when the keyword is an
	 * account id, also that user as the server knows him.
	 */
	private void search(final String keyword) {
		// An empty keyword returns at once and leaves the previous results on screen.
		if (StringUtils.isEmpty(keyword)) {
			return;
		}
		final List<ContactItem> found = new ArrayList<ContactItem>();
		// Lower-casing with Locale.ENGLISH keeps the case-insensitive match independent of the
		// device locale; in Turkish, for example, "I" would not lower to "i".
		String key = keyword.toLowerCase(Locale.ENGLISH);
		String hostId = appContext.getHost().getId();
		for (ContactItem item : appContext.getContactSearchItemList()) {
			// Items with a forum id are left out, and so is the user's own entry.
			if (item.getForumId() != null || hostId.equals(item.getUid())) {
				continue;
			}
			// A null name or spelling becomes "", which never contains the non-empty key.
			String name = item.getName() == null ? "" : item.getName().toLowerCase(Locale.ENGLISH);
			String pinyin = item.getNameQuanPin() == null ? "" : item.getNameQuanPin().toLowerCase(Locale.ENGLISH);
			// A match on either the name or its spelling counts, for example key "li" matches name
			// "Li Lei" or spelling "lilei". containsUser keeps a uid from being added twice when
			// the contact list holds it more than once.
			if ((name.contains(key) || pinyin.contains(key)) && !containsUser(found, item.getUid())) {
				found.add(item);
			}
		}
		// The server is asked only for an all-digit keyword that is not the user's own id and not
		// already found locally. For example "10086" not in found triggers a lookup, while "abc"
		// or the user's own id shows the local matches only.
		if (keyword.matches("\\d+") && !keyword.equals(hostId) && !containsUser(found, keyword)) {
			// showNext is called once here and once in each callback below, so every lookup makes
			// exactly two calls.
			searchDialog.showNext();
			FindProfileTask task = (FindProfileTask) TaskFactory.getTaskInstance(this, TaskFactory.FIND_PROFILE);
			task.setTaskListener(new BaseTask.TaskListener<ProfileModle>() {
				@Override
				public void onSucess(ProfileModle result) {
					searchDialog.showNext();
					// Only a numeric id is taken, since Long.parseLong would throw on anything
					// else. The found user goes to the front of the local matches.
					if (!StringUtils.isEmpty(result.getId()) && result.getId().matches("\\d+")) {
						User user = new User();
						user.setUserId(Long.parseLong(result.getId()));
						user.setName(result.getName());
						found.add(0, new ContactItem(user, httpUtils.getHost(), result.getSchoolName()));
					}
					showResults(found);
				}

				@Override
				public void onFailed(AlbumConnectException e) {
					searchDialog.showNext();
					// A failed lookup still shows whatever matched locally.
					showResults(found);
				}
			});
			task.execute(keyword);
		} else {
			showResults(found);
		}
	}

	/**
	 * A linear scan by uid. A null uid never matches, so containsUser(found, null) is always
	 * false.
	 */
	private static boolean containsUser(List<ContactItem> items, String uid) {
		for (ContactItem item : items) {
			if (uid != null && uid.equals(item.getUid())) {
				return true;
			}
		}
		return false;
	}

	private void showResults(List<ContactItem> found) {
		// Replaces the adapter's list and tells the dialog whether to show its empty state.
		resultAdapter.setList(found);
		searchDialog.updateEmptyStatus(found.isEmpty());
	}

	/**
	 * Asks for the note (at most 20 characters), then sends the request.
	 */
	private void confirmApply(final ContactItem item) {
		// The dialog's edit field carries the note that goes out as script.
		final FoxConfirmDialog dialog = new FoxConfirmDialog(this, R.string.confirmapplyTitle,
				R.string.confirmapplyMessage);
		final EditText et = dialog.setEditTextVisbile();
		dialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				String script = et.getText().toString().trim();
				// The limit counts characters after trimming: 20 characters are sent, 21 give a
				// warning and reopen the dialog with the text still in it.
				if (script.length() > 20) {
					FoxToast.showWarning(AddfriendsView.this, getString(R.string.confirmapplyWarning), Toast.LENGTH_SHORT);
					dialog.show();
				} else {
					dialog.dismiss();
					// The dialog is dismissed before the request starts, so the note cannot be
					// sent twice from it.
					sendApply(item, script);
				}
			}
		}).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				dialog.dismiss();
			}
		}).setPositiveButtonText(R.string.sys_delete_now).setNegativeButtonText(R.string.sys_delete_cancel);
		dialog.show();
	}

	private void sendApply(final ContactItem item, final String script) {
		BaseTask<Void, ApplyResult> task = new BaseTask<Void, ApplyResult>() {
			@Override
			protected ApplyResult doInBackground(Void... params) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("script", script);
				map.put("uid", appContext.getHost().getId());
				map.put("fuid", item.getUid());
				try {
					// For example host 42 asking user 7 gives services/lexin/42/friend/7/apply,
					// with script, uid=42 and fuid=7 in the form.
					String url = httpUtils.getHost() + "services/lexin/" + appContext.getHost().getId()
							+ "/friend/" + item.getUid() + "/apply";
					String json = httpUtils.httpPostForString(appContext, url, map, null);
					return new Gson().fromJson(json, ApplyResult.class);
				} catch (HttpException e) {
					publishProgress(new AlbumConnectException(getString(R.string.ex_network_error)));
				} catch (RuntimeException e) {
					publishProgress(new AlbumConnectException(getString(R.string.ex_response_illegal)));
				}
				return null;
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<ApplyResult>() {
			@Override
			public void onSucess(ApplyResult result) {
				if (result.isSuccess()) {
					// Selecting the item makes ResultAdapter draw "waiting for confirmation" with
					// a disabled button, which stops a second request from that row.
					item.setSelected(true);
					resultAdapter.notifyDataSetChanged();
					FoxToast.showToast(AddfriendsView.this, StringUtils.isEmpty(result.getMessage())
							? getString(R.string.view_contacts_add_success) : result.getMessage(), Toast.LENGTH_SHORT);
				} else {
					FoxToast.showWarning(AddfriendsView.this, StringUtils.isEmpty(result.getMessage())
							? getString(R.string.fail_msg) : result.getMessage(), Toast.LENGTH_SHORT);
				}
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				FoxToast.showWarning(AddfriendsView.this, e.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	/********************************* adapters **********************************/

	/**
	 * Search results; a result that was sent a request shows "waiting for confirmation".
	 */
	class ResultAdapter extends ArrayListAdapter<ContactItem> {

		/**
		 * The rows come from mList, which showResults fills through setList.
		 */
		ResultAdapter() {
			super(AddfriendsView.this);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Rows are recycled, so every view, text and listener is set again below; otherwise a
			// reused row would keep the previous contact's button state.
			if (v == null) {
				v = LayoutInflater.from(AddfriendsView.this).inflate(R.layout.item_contact_add_friends, null);
			}
			final ContactItem item = mList.get(position);
			ImageView avatar = (ImageView) v.findViewById(R.id.item_add_friend_avatar);
			TextView name = (TextView) v.findViewById(R.id.item_add_friend_name);
			TextView desc = (TextView) v.findViewById(R.id.item_add_friend_desc);
			Button add = (Button) v.findViewById(R.id.item_add_friend_btn);
			bmManager.displayAvatarImage(Constants.buildAvatarUrl(httpUtils.getHost(), item.getUid()), avatar);
			name.setText(item.getName());
			// The second line is hidden when the contact has no group name.
			if (StringUtils.isEmpty(item.getGroupName())) {
				desc.setVisibility(View.GONE);
			} else {
				desc.setVisibility(View.VISIBLE);
				desc.setText(item.getGroupName());
			}
			// Clearing the listener as well as disabling the button leaves no click path to
			// confirmApply for a requested contact.
			if (item.isSelected()) {
				add.setEnabled(false);
				add.setText(R.string.waitingconfirm);
				add.setOnClickListener(null);
			} else {
				add.setEnabled(true);
				add.setText(R.string.addfriend);
				add.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						confirmApply(item);
					}
				});
			}
			return v;
		}

		ContactItem itemAt(int position) {
			return mList.get(position);
		}
	}

	/**
	 * Reads the activity's applies list directly, so notifyDataSetChanged is enough after applies
	 * changes. Item ids are plain positions.
	 */
	class ApplyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return applies.size();
		}

		@Override
		public Object getItem(int position) {
			return applies.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				v = LayoutInflater.from(AddfriendsView.this).inflate(R.layout.item_friend_apply, null);
			}
			final FriendApply apply = applies.get(position);
			ImageView avatar = (ImageView) v.findViewById(R.id.item_friend_apply_avatar);
			TextView name = (TextView) v.findViewById(R.id.item_friend_apply_name);
			TextView script = (TextView) v.findViewById(R.id.item_friend_apply_script);
			Button accept = (Button) v.findViewById(R.id.item_friend_apply_accept);
			Button refuse = (Button) v.findViewById(R.id.item_friend_apply_refuse);
			TextView state = (TextView) v.findViewById(R.id.item_friend_apply_state);
			bmManager.displayAvatarImage(Constants.buildAvatarUrl(httpUtils.getHost(), apply.id), avatar);
			name.setText(apply.name);
			script.setText(apply.script);
			// The note line is hidden when the sender wrote none.
			script.setVisibility(StringUtils.isEmpty(apply.script) ? View.GONE : View.VISIBLE);
			// State 0 shows accept and refuse. Any other state hides both and shows a text: 1
			// gives agreened, and every other value gives the refused text.
			if (apply.state == 0) {
				state.setVisibility(View.GONE);
				accept.setVisibility(View.VISIBLE);
				refuse.setVisibility(View.VISIBLE);
				accept.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						answerApply(apply, true);
					}
				});
				refuse.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						answerApply(apply, false);
					}
				});
			} else {
				accept.setVisibility(View.GONE);
				refuse.setVisibility(View.GONE);
				state.setVisibility(View.VISIBLE);
				state.setText(apply.state == 1 ? R.string.agreened : R.string.friend_apply_refused);
			}
			return v;
		}
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	/**
	 * Returns the runtime class, so a subclass would report itself rather than AddfriendsView.
	 */
	@Override
	public Class<?> getViewClass() {
		return getClass();
	}
}
