/*
 * Builds the conversation tab: a fixed header of four entries with unread badges, then one row per
 * conversation read from the local chat store. loadRecentMsg runs on each resume and on each
 * ACTION_MESSAGE_RECEIVED broadcast. Its background task counts unread incoming messages per chat
 * id and keeps the conversations isShown accepts; on success it swaps them into the adapter list
 * and redraws the badges. Ads come in through the MsgObservable observer and are added as extra
 * list headers, so every list position must have getHeaderViewsCount subtracted before it indexes
 * conversations. The receiver lives from onResume to onPause, and the ad observer from
 * onCreateView to onDestroyView.
 */
package cn.com.belterix.clover.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.clover.common.MsgObservable;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.dialog.SearchDialog;
import cn.com.belterix.clover.entity.Advertisement;
import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.ContactGroup;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.service.xmpp.status.MsgSendStatus;
import cn.com.belterix.clover.utils.UIUtils;
import cn.com.belterix.clover.view.ActivenessMainView;
import cn.com.belterix.clover.view.AddfriendsView;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.lechat.core.model.XmppMsgController;

import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocFragment;
import com.lidroid.xutils.util.LogUtils;
import com.tools.HttpUtils;
import com.utils.BitmapManager;
import com.utils.CollectionUtils;
import com.utils.DateUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Tab 0, the conversations: entries for the class feed, the notices, the letters and the app
 * messages (each with its unread count), then the recent chats, group chats and friend request
 * events from the local chat store, newest first, each with its unread count. The search of the
 * main header finds people and groups. Also pushed on the main stack (handler message 3); it then
 * shows its own title bar. The normal-size ads of Main's preload show as banners in the list.
 */
public class RecentMessageFragment extends FoxIocFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Any broadcast with this action only triggers a reload; its extras are not read.
	 */
	private static final String ACTION_MESSAGE_RECEIVED = "cn.com.belterix.Message.MESSAGE_RECEIVED";

	/** The newest message of a conversation and how many of its messages are unread. */
	static class Conversation {
		/**
		 * last drives the row's title, summary, time and avatar, and what a tap opens.
		 */
		XmppMsg last;
		int unread;
	}

	/**
	 * Wraps the list so the task has one result type; each load makes a fresh one, left empty when
	 * there is no host id.
	 */
	static class LoadResult {
		List<Conversation> conversations = new ArrayList<Conversation>();
	}

	@ViewInject(id = R.id.conversation_header)
	private View headerBox;
	@ViewInject(id = R.id.header_back)
	private View backV;
	@ViewInject(id = R.id.header_title)
	private TextView titleTv;
	@ViewInject(id = R.id.header_plus)
	private View plusV;
	@ViewInject(id = R.id.view_conversation_list)
	private ListView listView;
	@ViewInject(id = R.id.view_conversation_empty)
	private View emptyV;

	/**
	 * These badges live in the header inflated in onCreateView, not in the injected layout;
	 * showCount tolerates null.
	 */
	private TextView tweetCountTv;
	private TextView noticeCountTv;
	private TextView letterCountTv;
	private TextView appCountTv;

	private AppContext appContext;
	private HttpUtils httpUtils;
	private BitmapManager bmManager;
	/**
	 * Changed only in the load callback, by clear then addAll; the adapter and the click handlers
	 * index into it.
	 */
	private final List<Conversation> conversations = new ArrayList<Conversation>();
	private ConversationAdapter adapter;
	/**
	 * The latest load, kept so a newer one can cancel it.
	 */
	private BaseTask<Void, LoadResult> loadTask;
	private SearchDialog searchDialog;
	private FoxConfirmDialog deleteDialog;
	/**
	 * Makes the guide check run once per fragment instance.
	 */
	private boolean guideChecked;
	/**
	 * Stops a second contact load from starting while one is still running.
	 */
	private boolean contactsLoading;
	/**
	 * Today's day string, taken on each resume; time() compares against it to choose HH:mm or
	 * MM-dd.
	 */
	private String curDate;
	private final Handler handler = new Handler();

	/**
	 * Any matching broadcast reloads the whole list; a reload cancels one still running.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadRecentMsg();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = AppContext.getInstance();
		// httpUtils supplies only the host used to build image urls here.
		httpUtils = (HttpUtils) BeanFactoryProxy.getBean(BeanFactoryProxy.HTTP_U);
		bmManager = appContext.getBitmapManager();
	}

	/** Main's preload posts the normal-size ads for the user's role (TYPE_AD_MSG). */
	private final Observer adObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// Other message kinds on the shared observable are ignored; obj must be a list of
			// Advertisement.
			if (data instanceof Message && ((Message) data).what == MsgObservable.TYPE_AD_MSG) {
				for (Object ad : (List<?>) ((Message) data).obj) {
					showAd((Advertisement) ad);
				}
			}
		}
	};

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Ads posted before this registration are not delivered to this fragment.
		MsgObservable.getInstance().addObserver(adObserver);
		View root = inflater.inflate(R.layout.view_conversation, null);
		// Inflated with listView only for layout params (attach false), then added as the first
		// header, above any banners added later.
		View header = LayoutInflater.from(getActivity()).inflate(R.layout.view_home_header, listView, false);
		header.findViewById(R.id.home_header_tweet).setOnClickListener(this);
		header.findViewById(R.id.home_header_notice).setOnClickListener(this);
		header.findViewById(R.id.home_header_letter).setOnClickListener(this);
		header.findViewById(R.id.home_header_app).setOnClickListener(this);
		tweetCountTv = (TextView) header.findViewById(R.id.home_header_tweet_count);
		noticeCountTv = (TextView) header.findViewById(R.id.home_header_notice_count);
		letterCountTv = (TextView) header.findViewById(R.id.home_header_letter_count);
		appCountTv = (TextView) header.findViewById(R.id.home_header_app_count);
		listView.addHeaderView(header);
		adapter = new ConversationAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		titleTv.setText(R.string.widget_footer_interaction);
		backV.setOnClickListener(this);
		plusV.setOnClickListener(this);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (isStacked()) {
			// Pushed over the tabs: its own title bar, with the search on the right.
			headerBox.setVisibility(View.VISIBLE);
		} else {
			// The tab: the main header is the title bar; its search opens the search here.
			headerBox.setVisibility(View.GONE);
			// Hooked only when the host is Main and its header and search view exist; otherwise
			// the tab has no search entry.
			if (getActivity() instanceof Main) {
				Main main = (Main) getActivity();
				if (main.getHeaderView() != null && main.getHeaderView().getSearchView() != null) {
					main.getHeaderView().getSearchView().setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showSearch();
						}
					});
				}
			}
		}
	}

	/** True when shown in the main stack rather than as the tab. */
	private boolean isStacked() {
		// The stacked case is told apart only by the container id the fragment was added to.
		return getId() == R.id.fragment_container;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Taken before the load, so the rows of this load compare against today.
		curDate = DateUtils.formatDay(new Date());
		IntentFilter filter = new IntentFilter(ACTION_MESSAGE_RECEIVED);
		// The RECEIVER_NOT_EXPORTED constant does not exist below API 33, hence the two calls.
		if (android.os.Build.VERSION.SDK_INT >= 33) {
			// The broadcast is sent inside the app only (NotificationUtils sets the package).
			getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(receiver, filter);
		}
		// Reloads on every return, since broadcasts are not received while paused.
		loadRecentMsg();
		// Only the tab inside Main checks the guide, and only on its first resume.
		if (!guideChecked && !isStacked() && getActivity() instanceof Main) {
			guideChecked = true;
			// The guide is anchored to the main title, which must be laid out first.
			listView.post(new Runnable() {
				@Override
				public void run() {
					// Checked again inside the posted task, as by then the activity may have
					// changed or be finishing.
					if (getActivity() instanceof Main && !getActivity().isFinishing()) {
						((Main) getActivity()).judgeIsShowGuide();
					}
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; it is logged so pause does not crash.
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			LogUtils.w("conversation receiver: " + e.getMessage());
		}
	}

	@Override
	public void onDestroyView() {
		// Removed here so an ad that arrives after the view is gone adds no banner to a dead list.
		MsgObservable.getInstance().deleteObserver(adObserver);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// The dialogs are closed before destroy so they do not outlive this screen.
		hideWindowIfNecessary();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Closes the search and the delete confirmation when one is open.
	 */
	public void hideWindowIfNecessary() {
		// The search dialog is cleared and kept for reuse; the delete dialog is dropped.
		if (searchDialog != null) {
			searchDialog.clearData();
			searchDialog.dismiss();
		}
		if (deleteDialog != null) {
			deleteDialog.dismiss();
			deleteDialog = null;
		}
	}

	/**
	 * A second tap on the tab: moves to the next conversation with unread messages, or back to the
	 * top when there is none further down.
	 */
	public void doubleClick(View v) {
		if (listView == null) {
			return;
		}
		// Positions count the home header and any banners. With 2 headers and first visible
		// position 5, first is 3, the scan starts at conversation 4, and a hit i is selected as
		// list position i + 2. With first = -2 (headers on screen) the scan starts at 0.
		int headers = listView.getHeaderViewsCount();
		int first = listView.getFirstVisiblePosition() - headers;
		for (int i = Math.max(first + 1, 0); i < conversations.size(); i++) {
			if (conversations.get(i).unread > 0) {
				listView.setSelection(i + headers);
				return;
			}
		}
		// Nothing unread below: jump to the very top, header included.
		listView.setSelection(0);
	}

	/** A banner in ad_layout; a tap opens the ad's link as Main's big ad does. */
	private void showAd(final Advertisement ad) {
		// Inflated with listView only for layout params; the root of ad_layout must be an
		// ImageView for this cast.
		ImageView banner = (ImageView) LayoutInflater.from(getActivity()).inflate(R.layout.ad_layout, listView, false);
		// The image url is built from the host and the ad's resource module id.
		bmManager.displayImage(Constants.buildFileUrl(httpUtils.getHost(), ad.getResourceModuleId() + ""), banner);
		banner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ads that isActivenessRank matches open the activeness screen; otherwise a
				// non-empty url opens through loadDateWithUrl with the ad's title, and an empty
				// url does nothing.
				if (appContext.getSettingManager().isActivenessRank(ad.getIsMobileClient(), ad.getUrl())) {
					startActivity(new Intent(getActivity(), ActivenessMainView.class));
				} else if (!StringUtils.isEmpty(ad.getUrl())) {
					UIhelper.loadDateWithUrl(getActivity(), ad.getUrl(), ad.getTitle());
				}
			}
		});
		// Each banner is one more header, which shifts every conversation position by one.
		listView.addHeaderView(banner);
	}

	/**
	 * Reads the conversations and unread counts from the chat store again.
	 */
	public void loadRecentMsg() {
		// Skips when the view is gone or the fragment is detached.
		if (listView == null || getActivity() == null) {
			return;
		}
		// At most one load is kept: a load still running is cancelled, with interruption, before
		// the new one starts.
		if (loadTask != null && loadTask.getStatus() != android.os.AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}
		// Read on the UI thread and captured, so the background task does not read appContext for
		// it.
		final String hostId = appContext.getHost().getId();
		loadTask = new BaseTask<Void, LoadResult>() {
			@Override
			protected LoadResult doInBackground(Void... params) {
				LoadResult result = new LoadResult();
				// No logged-in host gives an empty list, which shows the empty view.
				if (StringUtils.isEmpty(hostId)) {
					return result;
				}
				try {
					XmppDbTool db = XmppDbTool.getInstance(mContext);
					// Sets the unread counters of all tabs from the store.
					db.selectNotReadMessageCount(hostId);
					Map<String, Integer> unread = new HashMap<String, Integer>();
					// Scans every message of the host since Date(0) with no chat filter, counting
					// incoming messages with status SUCCESS per chat id; e.g. three received and
					// one sent message in chat A give A an unread of 3.
					for (XmppMsg msg : db.selectSCMsg(hostId, null, new Date(0))) {
						if (!msg.isOut() && msg.getSendStatus() == MsgSendStatus.SUCCESS) {
							Integer n = unread.get(msg.getChatId());
							unread.put(msg.getChatId(), n == null ? 1 : n + 1);
						}
					}
					for (XmppMsg msg : db.selectConversations(hostId)) {
						if (isShown(msg)) {
							Conversation c = new Conversation();
							c.last = msg;
							Integer n = unread.get(msg.getChatId());
							// Chats with no counted messages get 0, which hides the row badge.
							c.unread = n == null ? 0 : n;
							result.conversations.add(c);
						}
					}
				} catch (Exception e) {
					// A store error is logged, and the conversations read so far are still
					// returned.
					LogUtils.e("recent conversations: " + e.getMessage());
				}
				return result;
			}
		};
		loadTask.setTaskListener(new BaseTask.TaskListener<LoadResult>() {
			@Override
			public void onSucess(LoadResult result) {
				// The view may be gone by the time the load ends.
				if (listView == null) {
					return;
				}
				// Replaced in one step on the UI thread right before notifying, so the adapter
				// never sees a half-filled list.
				conversations.clear();
				conversations.addAll(result.conversations);
				adapter.notifyDataSetChanged();
				emptyV.setVisibility(conversations.isEmpty() ? View.VISIBLE : View.GONE);
				updateBadges();
			}

			@Override
			public void onFailed(AlbumConnectException e) {
			}
		});
		loadTask.execute();
	}

	/**
	 * Chats, group events and friend request events are listed; the other system events are
	 * reached through the entries above (feed, notices, letters, app messages) or other tabs.
	 */
	private static boolean isShown(XmppMsg msg) {
		// Plain chats (sys below 1) and anything with a group id always show; a sys message
		// without a group shows only for the three friend request types, e.g. NEW_APPLY.
		if (msg.getSys() < 1 || !StringUtils.isEmpty(msg.getGroupId())) {
			return true;
		}
		return isApplyEvent(msg.getSysType());
	}

	private static boolean isApplyEvent(String sysType) {
		return SysType.NEW_APPLY.getSysTypeValue().equals(sysType)
				|| SysType.APPLY_SUCCESS.getSysTypeValue().equals(sysType)
				|| SysType.APPLY_FAIL.getSysTypeValue().equals(sysType);
	}

	private void updateBadges() {
		showCount(tweetCountTv, XmppMsgController.tweetCounter.get());
		showCount(noticeCountTv, XmppMsgController.noticeCounter.get());
		showCount(letterCountTv, XmppMsgController.letterCounter.get());
		showCount(appCountTv, XmppMsgController.appMsgCounter.get());
		// After the badges are drawn, the controllers are refreshed; 0 and 2 are the same factory
		// ids whose counters the entry taps reset.
		XmppMsgController.Factory.create(0).refresh();
		XmppMsgController.Factory.create(2).refresh();
	}

	private static void showCount(TextView badge, int count) {
		if (badge == null) {
			return;
		}
		if (count > 0) {
			// Above 99 shows "99+"; 0 or less hides the badge.
			badge.setText(count > 99 ? "99+" : String.valueOf(count));
			badge.setVisibility(View.VISIBLE);
		} else {
			badge.setVisibility(View.GONE);
		}
	}

	/********************************* entries **********************************/

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back:
			// Back is visible only in the stacked case, and it pops this page off the main stack.
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.header_plus:
			showSearch();
			break;
		case R.id.home_header_tweet: {
			// Read before the reset, so the feed page learns whether there was anything new.
			boolean fresh = XmppMsgController.tweetCounter.get() > 0;
			// Opening the feed clears both the feed and the share counts.
			XmppMsgController.Factory.create(2).resert(SysType.NEW_FEED);
			XmppMsgController.Factory.create(2).resert(SysType.NEW_SHARE);
			if (getActivity() instanceof Main) {
				((Main) getActivity()).switchTweetPage(fresh);
			}
			break;
		}
		case R.id.home_header_notice: {
			boolean fresh = XmppMsgController.noticeCounter.get() > 0;
			XmppMsgController.Factory.create(2).resert(SysType.NEW_NOTICE);
			XmppMsgController.Factory.create(2).resert(SysType.NOTICE_RECEIPT);
			if (getActivity() instanceof Main) {
				((Main) getActivity()).switchNoticePage(fresh);
			}
			break;
		}
		case R.id.home_header_letter: {
			LetterListFragment fragment = new LetterListFragment();
			// The letter page is told whether there were unread letters; its counter is not reset
			// here.
			fragment.setNeedUpdateStatus(XmppMsgController.letterCounter.get() > 0);
			UIhelper.addFragmentToStack(getActivity(), fragment);
			break;
		}
		case R.id.home_header_app:
			// App messages are reset through factory 0, unlike the feed and notices.
			XmppMsgController.Factory.create(0).resert(SysType.APP_MSG);
			UIhelper.addFragmentToStack(getActivity(), new AppListFragment());
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Subtracting the header count maps a list position to a conversation; taps on the header
		// or a banner give a negative index and are ignored.
		int index = position - listView.getHeaderViewsCount();
		if (index < 0 || index >= conversations.size()) {
			return;
		}
		XmppMsg last = conversations.get(index).last;
		// The group id is checked first, so a group message opens the group chat even when it is a
		// sys message.
		if (!StringUtils.isEmpty(last.getGroupId())) {
			UIUtils.toChatView(getActivity(), last.getGroupId(), findGroup(last));
		} else if (last.getSys() < 1) {
			UIUtils.toChatView(getActivity(), XmppMsg.bareId(last.getFriendid()), title(last));
		} else {
			// A friend request row marks all three request types read, then opens the new friends
			// screen; a failing update is logged and the others still run.
			for (String type : new String[] {SysType.NEW_APPLY.getSysTypeValue(),
					SysType.APPLY_SUCCESS.getSysTypeValue(), SysType.APPLY_FAIL.getSysTypeValue()}) {
				try {
					XmppDbTool.getInstance(appContext).updateReadStatus(type);
				} catch (Exception e) {
					LogUtils.e(e.getMessage());
				}
			}
			startActivity(new Intent(getActivity(), AddfriendsView.class));
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		int index = position - listView.getHeaderViewsCount();
		if (index < 0 || index >= conversations.size()) {
			return false;
		}
		final XmppMsg last = conversations.get(index).last;
		// Kept in deleteDialog so hideWindowIfNecessary can close it; both buttons clear the field
		// again.
		deleteDialog = new FoxConfirmDialog(getActivity(), getString(R.string.delete),
				getString(R.string.conversation_delete_confirm, title(last)));
		deleteDialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes on the UI thread, then reloads from the store instead of editing the
				// list in place.
				XmppDbTool.getInstance(appContext).deleteOneConversation(last);
				dialog.dismiss();
				deleteDialog = null;
				loadRecentMsg();
			}
		}).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteDialog = null;
			}
		}).setPositiveButtonText(R.string.sys_delete_now).setNegativeButtonText(R.string.sys_delete_cancel);
		deleteDialog.show();
		return true;
	}

	/**
	 * The group of a group conversation, from the user's groups when it is known there.
	 */
	private ForumDTO findGroup(XmppMsg msg) {
		String groupId = msg.getGroupId();
		List<ForumDTO> forums = appContext.getForumList();
		if (!CollectionUtils.isEmpty(forums)) {
			for (ForumDTO forum : forums) {
				// A group matches by its group id or by its numeric id as text; e.g. group id "42"
				// matches a forum whose id is 42.
				if (groupId.equals(forum.getGroupId()) || groupId.equals(String.valueOf(forum.getId()))) {
					return forum;
				}
			}
		}
		// Falls back to the store, then to a new ForumDTO built from the message; its id is set
		// only when the group id is all digits, so otherwise the row shows the bundled group icon.
		ForumDTO forum = XmppDbTool.getInstance(appContext).findGroupById(groupId);
		if (forum == null) {
			forum = new ForumDTO();
			forum.setGroupId(groupId);
			forum.setName(msg.getGroupName());
			if (groupId.matches("\\d+")) {
				forum.setId(Long.parseLong(groupId));
			}
		}
		return forum;
	}

	private String title(XmppMsg msg) {
		// Order: the group name in the message, then the looked-up group's name, then the raw
		// group id; sys rows read "new friends"; chats use the user name or else the bare friend
		// id.
		if (!StringUtils.isEmpty(msg.getGroupId())) {
			if (!StringUtils.isEmpty(msg.getGroupName())) {
				return msg.getGroupName();
			}
			ForumDTO forum = findGroup(msg);
			return StringUtils.isEmpty(forum.getName()) ? msg.getGroupId() : forum.getName();
		}
		if (msg.getSys() >= 1) {
			return getString(R.string.newfriends);
		}
		return StringUtils.isEmpty(msg.getUserName()) ? XmppMsg.bareId(msg.getFriendid()) : msg.getUserName();
	}

	private String summary(XmppMsg msg) {
		String text;
		// Types 1 to 3 show a fixed label instead of content; any other type shows the text, or ""
		// when it is null.
		switch (msg.getMessageType()) {
		case 1:
			text = getString(R.string.picture);
			break;
		case 2:
			text = getString(R.string.voice);
			break;
		case 3:
			text = getString(R.string.file_);
			break;
		default:
			text = msg.getMessage() == null ? "" : msg.getMessage();
			break;
		}
		// Only incoming group chat messages with a known sender get the "name: " prefix, e.g.
		// "sender: hi".
		if (msg.getSys() < 1 && !StringUtils.isEmpty(msg.getGroupId()) && !msg.isOut()
				&& !StringUtils.isEmpty(msg.getUserName())) {
			text = msg.getUserName() + ": " + text;
		}
		return text;
	}

	private String time(long millis) {
		Date date = new Date(millis);
		// A message from today shows its time; any other day shows month and day.
		if (DateUtils.formatDay(date).equals(curDate)) {
			return DateUtils.formatDate(date, "HH:mm");
		}
		return DateUtils.formatDate(date, "MM-dd");
	}

	/********************************* search **********************************/

	private void showSearch() {
		// Built once and reused; later opens only check the contacts and show it again.
		if (searchDialog == null) {
			searchDialog = new SearchDialog(getActivity(), handler);
			searchDialog.setActivity(getActivity(), false);
		}
		loadContactsIfNeeded();
		searchDialog.show();
	}

	/**
	 * The search looks through the contact tree, which is read once when it is not in memory yet.
	 */
	private void loadContactsIfNeeded() {
		// Skips while a load runs or when the groups are already in appContext; an empty result
		// leaves them empty, so the next open tries again.
		if (contactsLoading || !CollectionUtils.isEmpty(appContext.getGroupList())) {
			return;
		}
		contactsLoading = true;
		BaseTask<Void, List<ContactGroup>> task = new BaseTask<Void, List<ContactGroup>>() {
			@Override
			protected List<ContactGroup> doInBackground(Void... params) {
				return ContactsFragment.fetchContactGroups(mContext);
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<List<ContactGroup>>() {
			@Override
			public void onSucess(List<ContactGroup> result) {
				contactsLoading = false;
				// Stored in appContext, so later opens skip the load.
				appContext.setGroupList(result);
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				contactsLoading = false;
			}
		});
		task.execute();
	}

	/********************************* rows **********************************/

	class ConversationAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return conversations.size();
		}

		@Override
		public Object getItem(int position) {
			return conversations.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they do not follow a conversation across reloads.
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				v = LayoutInflater.from(getActivity()).inflate(R.layout.item_conversation, parent, false);
			}
			Conversation c = conversations.get(position);
			XmppMsg last = c.last;
			ImageView avatar = (ImageView) v.findViewById(R.id.item_conversation_avatar);
			TextView name = (TextView) v.findViewById(R.id.item_conversation_name);
			TextView msg = (TextView) v.findViewById(R.id.item_conversation_msg);
			TextView time = (TextView) v.findViewById(R.id.item_conversation_time);
			TextView count = (TextView) v.findViewById(R.id.item_conversation_count);
			View failed = v.findViewById(R.id.item_conversation_failed);

			name.setText(title(last));
			msg.setText(summary(last));
			time.setText(time(last.getTime()));
			showCount(count, c.unread);
			// The failure mark shows only on outgoing messages whose send failed.
			failed.setVisibility(last.isOut() && last.getSendStatus() == MsgSendStatus.FAIL ? View.VISIBLE : View.GONE);

			// Groups with a positive forum id load the group avatar by that id, other groups get
			// the bundled group icon; chats load the friend's avatar by bare id; sys rows get the
			// message icon.
			if (!StringUtils.isEmpty(last.getGroupId())) {
				ForumDTO forum = findGroup(last);
				if (forum.getId() > 0) {
					bmManager.displayForumAvatarImage(Constants.buildGroupAvatarUrl(httpUtils.getHost(),
							String.valueOf(forum.getId())), avatar);
				} else {
					bmManager.loadBitmapFromDrawable(R.drawable.interaction_group, avatar);
				}
			} else if (last.getSys() < 1) {
				bmManager.displayAvatarImage(Constants.buildAvatarUrl(httpUtils.getHost(),
						XmppMsg.bareId(last.getFriendid())), avatar);
			} else {
				bmManager.loadBitmapFromDrawable(R.drawable.icon_message_black, avatar);
			}
			return v;
		}
	}
}
