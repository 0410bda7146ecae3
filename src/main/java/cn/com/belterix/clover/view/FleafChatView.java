/*
 * Runs one chat screen. On creation it works out from the intent extras who the conversation is
 * with, loads the newest page of stored history in the background, and registers for the message
 * manager's callbacks. Later intents either deliver items picked in the album or switch the screen
 * to another conversation in place. Outgoing messages are built by newMessage, appended to the
 * shared messages list and handed to the message manager. Send status, incoming messages and
 * download progress are posted to the main thread and matched back to rows by message id or uuid.
 * The adapter draws that list, and the progress map and playingId decide each row's bar and
 * selected voice.
 */
package cn.com.belterix.clover.view;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.GroupAlbumListModel;
import cn.com.belterix.clover.album.model.PhraseModel;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.chat.MessageManager;
import cn.com.belterix.clover.common.EmotionTagHelper;
import cn.com.belterix.clover.common.FleafMediaRecorder;
import cn.com.belterix.clover.common.InputAcitonListener;
import cn.com.belterix.clover.common.InputAction;
import cn.com.belterix.clover.common.gallery.GalleryParam;
import cn.com.belterix.clover.common.gallery.GalleryType;
import cn.com.belterix.clover.dialog.RTListWindow;
import cn.com.belterix.clover.dialog.SearchDialog;
import cn.com.belterix.clover.entity.OperItem;
import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.ContactGroup;
import cn.com.belterix.clover.service.xmpp.XmppConnectTool;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.service.xmpp.status.MsgSendStatus;
import cn.com.belterix.clover.utils.NativeUtils;
import cn.com.belterix.clover.utils.NotificationUtils;
import cn.com.belterix.clover.utils.download.DownLoaderProxy;
import cn.com.belterix.clover.utils.upload.OperatingStatus;
import cn.com.belterix.clover.view.fragment.ContactsFragment;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.MsgEditView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.lechat.core.model.XmppMsgController;

import com.elrazo.multiselectalbum.Bimp;
import com.elrazo.multiselectalbum.ImageItem;
import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.lidroid.xutils.util.LogUtils;
import com.tools.FileUtils;
import com.tools.HttpUtils;
import com.utils.BitmapManager;
import com.utils.CollectionUtils;
import com.utils.DateUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * A conversation with one person or a group: the history from the chat store, a page at a time,
 * and the input bar (MsgEditView) for text with emotions, pictures (album or camera), voice (hold
 * to talk), videos and files. Messages go out and come in through the app's MessageManager; voices
 * and files are fetched through DownLoaderProxy. While it is shown, the conversation raises no
 * notification (MessageCache) and its messages count as read.
 */
public class FleafChatView extends FoxIocActivity implements MsgEditView.OnActionListener,
		InputAcitonListener, MessageManager.MessageObserver<XmppMsg>, DownLoaderProxy.DownloadObserver {

	/**
	 * Request codes compared in onActivityResult; a result with any other code, or without
	 * RESULT_OK, is ignored.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_FILE = 8;
	/** Messages further apart than this get a time line between them. */
	private static final long TIME_GAP = 5 * 60 * 1000L;

	@ViewInject(id = R.id.chat_list)
	private ListView listView;
	/**
	 * Overlay visible only while a recording runs; onVoiceRecordingComplete,
	 * onVoiceRecordingCancle and onPause all hide it.
	 */
	@ViewInject(id = R.id.chat_record_panel)
	private View recordPanel;
	@ViewInject(id = R.id.chat_record_effect)
	private ImageView recordEffect;
	/**
	 * Switches between the slide-to-cancel hint and the cancel hint as ACTION_RECORD_MOVE reports.
	 */
	@ViewInject(id = R.id.chat_record_hint)
	private TextView recordHint;

	/**
	 * Used only for its host, which builds each row's avatar URL.
	 */
	@Inject
	private HttpUtils httpUtils;

	private AppContext appContext;
	private BitmapManager bmManager;
	private HeaderView headerView;
	private MsgEditView msgEditView;
	/**
	 * Null-checked wherever it is used: without a manager no observer is registered and sending
	 * only shows a network warning.
	 */
	private MessageManager<XmppMsg> messageManager;
	/**
	 * Created with the activity on the main thread, so the engine and download callbacks post
	 * through it to where the list and adapter may be touched.
	 */
	private final Handler handler = new Handler();

	/** The group of a group chat; null in a chat with one person. */
	private ForumDTO forumDTO;
	/** The chat room (group chat) or the other person's id. */
	private String chatId;
	/**
	 * Header title; falls back to chatId when neither the extras nor the group carry a name.
	 */
	private String contactName;
	/**
	 * The signed-in user's id, read once in onCreate; it owns every outgoing message and scopes
	 * the history query.
	 */
	private String hostId;

	/**
	 * Rows oldest first: history pages go to the front, and new and received messages go to the
	 * end. Only changed on the main thread.
	 */
	private final List<XmppMsg> messages = new ArrayList<XmppMsg>();
	/**
	 * Percent per message id for a running transfer; a present key is what makes a file row show
	 * its bar, so entries are removed when the transfer ends.
	 */
	private final HashMap<String, Integer> progress = new HashMap<String, Integer>();
	private MessageAdapter adapter;
	/**
	 * List header that loads the previous page when tapped; hidden once a page comes back short.
	 */
	private TextView earlierTv;
	/**
	 * True after a page shorter than PAGE_SIZE or after clearing the history; loadHistory(true)
	 * then does nothing.
	 */
	private boolean noEarlier;

	/**
	 * Non-null only from a successful start until that recording completes, is cancelled or the
	 * screen pauses.
	 */
	private FleafMediaRecorder recorder;
	/**
	 * A new random file name under the audio folder for each recording.
	 */
	private String recordPath;
	/**
	 * Output file chosen when the camera is launched; sent when the camera result comes back OK,
	 * then cleared.
	 */
	private String cameraPath;
	private MediaPlayer player;
	/**
	 * Message id of the voice now playing; the adapter marks that row selected, and tapping it
	 * again stops playback.
	 */
	private String playingId;
	/** The voice or file to play or open once its download ends. */
	private String pendingOpen;
	/**
	 * Built on the first tap of the plus button.
	 */
	private RTListWindow menuWindow;
	private SearchDialog forwardDialog;
	/**
	 * The forward search finishes the screen it was opened from after starting the chat; with this
	 * screen being the single top one, that chat comes back here, which must then stay.
	 */
	private boolean keepOpen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_chat);
		appContext = AppContext.getInstance();
		bmManager = appContext.getBitmapManager();
		messageManager = appContext.getMessageManager();
		hostId = appContext.getHost().getId();

		headerView = new HeaderView(this, ViewType.CHAT);
		headerView.onCreate(savedInstanceState);
		headerView.getRivPlus().setVisibility(View.VISIBLE);
		headerView.getRivPlus().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu(v);
			}
		});

		// The header is added before setAdapter and takes list position 0, which scrollToBottom
		// and the earlier-page selection both allow for.
		earlierTv = (TextView) LayoutInflater.from(this).inflate(R.layout.chat_top_header, listView, false);
		earlierTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadHistory(true);
			}
		});
		listView.addHeaderView(earlierTv);
		adapter = new MessageAdapter();
		listView.setAdapter(adapter);
		// TRANSCRIPT_MODE_NORMAL makes the list follow new rows only when it is already scrolled
		// to the bottom.
		listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);

		// The conversation must be known before the input bar is built, since a group chat hands
		// its group id to it.
		if (!openConversation(getIntent())) {
			finish();
			return;
		}

		msgEditView = new MsgEditView(this);
		msgEditView.setViewType(ViewType.CHAT);
		Bundle inputState = new Bundle();
		if (forumDTO != null) {
			inputState.putString("groupId", chatId);
		}
		msgEditView.onCreate(inputState);
		msgEditView.setOnActionListener(this);
		msgEditView.setOnInputListener(this);

		// Registered once here and removed in onDestroy, while the download observer only listens
		// while the screen is resumed.
		if (messageManager != null) {
			messageManager.registerObserver(this);
		}
		loadHistory(false);
		// Skipped when restoring from saved state, so a recreated screen does not send the
		// forwarded message again.
		if (savedInstanceState == null) {
			forwardIfAsked(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();
		// These two actions come back from the album pickers and read what they picked from Bimp.
		if ("pictures_action".equals(action)) {
			sendPickedPictures((GroupAlbumListModel) intent.getSerializableExtra("albumItem"));
		} else if ("show_video".equals(action)) {
			sendPickedVideos(intent.getBooleanExtra("syn", false));
		} else if (intent.hasExtra("key_contact_id") || intent.hasExtra("key_forum_dto")) {
			// Another conversation (a search result, a notification) while this screen is on top.
			switchConversation(intent);
		}
	}

	/**
	 * The current target is saved first because openConversation clears forumDTO and overwrites
	 * contactName before it knows whether the new intent is usable.
	 */
	private void switchConversation(Intent intent) {
		ForumDTO oldForum = forumDTO;
		String oldChatId = chatId;
		String oldName = contactName;
		if (!openConversation(intent)) {
			// The intent names no one: the conversation shown stays.
			forumDTO = oldForum;
			chatId = oldChatId;
			contactName = oldName;
			return;
		}
		// Stored so later getIntent reads, such as the action checked in finish, refer to the new
		// conversation.
		setIntent(intent);
		if (menuWindow != null) {
			// Its first entry depends on whether the conversation is a group.
			menuWindow.dismiss();
			menuWindow = null;
		}
		// Rows, progress and the no-earlier flag belong to the old conversation. loadHistory then
		// refills the list, and a late page for the old chatId is dropped by its target check.
		messages.clear();
		progress.clear();
		noEarlier = false;
		adapter.notifyDataSetChanged();
		loadHistory(false);
		markRead();
		// Registers the new conversation with the notification cache, as onResume does, so its
		// messages raise no notification while shown.
		NativeUtils.getInstance(appContext).addMsgCache(contactJid(), groupIdOrNull());
		forwardIfAsked(intent);
	}

	/**
	 * The forward search, opened from here, starts the chat it forwards to and then finishes this
	 * screen. This screen being the single top one, that chat is shown here instead, and the
	 * finish that follows is skipped.
	 */
	@Override
	public void startActivity(Intent intent) {
		if (intent.getComponent() != null && getClass().getName().equals(intent.getComponent().getClassName())
				&& intent.hasExtra("ForwardContent")) {
			// Consumed by the very next finish call, which returns early and clears it.
			keepOpen = true;
			switchConversation(intent);
			return;
		}
		super.startActivity(intent);
	}

	@Override
	public void finish() {
		if (keepOpen) {
			keepOpen = false;
			return;
		}
		// A screen opened with the notice action reports RESULT_OK to its caller when it closes.
		if ("notice_action".equals(getIntent().getAction())) {
			setResult(RESULT_OK);
		}
		super.finish();
	}

	/**
	 * Reads whom the conversation is with from the extras; false when they name no one.
	 */
	private boolean openConversation(Intent intent) {
		// Reset first so a one-person chat never inherits the group of the conversation shown
		// before.
		forumDTO = null;
		Object forum = intent.getParcelableExtra("key_forum_dto");
		String contactId = intent.getStringExtra("key_contact_id");
		contactName = intent.getStringExtra("key_contact_name");
		// Checked with instanceof: a missing or other extra leaves a one-person chat unless the
		// forward flag finds a group by the contact id.
		if (forum instanceof ForumDTO) {
			forumDTO = (ForumDTO) forum;
		} else if (contactId != null && "forward_view".equals(intent.getStringExtra("ViewFlag"))) {
			// A forward to a group names the group by its forum id alone.
			forumDTO = findGroup(contactId);
		}
		if (forumDTO != null) {
			if (StringUtils.isEmpty(forumDTO.getGroupId()) || StringUtils.isEmpty(forumDTO.getName())) {
				// The chat room is named by the group id, which a search result does not carry.
				ForumDTO known = findGroup(forumDTO.getId() > 0 ? String.valueOf(forumDTO.getId()) : contactId);
				if (known != null) {
					if (StringUtils.isEmpty(forumDTO.getGroupId())) {
						forumDTO.setGroupId(known.getGroupId());
					}
					if (StringUtils.isEmpty(forumDTO.getName())) {
						forumDTO.setName(known.getName());
					}
					if (forumDTO.getFieldId() == 0) {
						forumDTO.setFieldId(known.getFieldId());
					}
				}
			}
			// The chat id prefers the group id, then the forum id as text, then the contact id;
			// e.g. an empty group id with forum id 42 and no match found gives chatId "42".
			if (!StringUtils.isEmpty(forumDTO.getGroupId())) {
				chatId = forumDTO.getGroupId();
			} else if (forumDTO.getId() > 0) {
				chatId = String.valueOf(forumDTO.getId());
			} else if (contactId != null) {
				chatId = XmppMsg.bareId(contactId);
			} else {
				return false;
			}
			contactName = forumDTO.getName();
		} else if (!StringUtils.isEmpty(contactId)) {
			chatId = XmppMsg.bareId(contactId);
		} else {
			return false;
		}
		if (StringUtils.isEmpty(contactName)) {
			contactName = chatId;
		}
		// Set here so both the first open and a switch show the new name.
		headerView.setTitle(contactName, ViewType.CHAT);
		return true;
	}

	/**
	 * The user's group with this forum id or group id; null when it is none of them.
	 */
	private ForumDTO findGroup(String id) {
		// Null in gives null out.
		if (id == null) {
			return null;
		}
		// The in-memory forum list and the stored groups are searched with the same bareId form; a
		// match in the list is returned before the store is asked.
		String bare = XmppMsg.bareId(id);
		List<ForumDTO> forums = appContext.getForumList();
		if (!CollectionUtils.isEmpty(forums)) {
			for (ForumDTO forum : forums) {
				if (bare.equals(forum.getGroupId()) || bare.equals(String.valueOf(forum.getId()))) {
					return forum;
				}
			}
		}
		// A runtime failure of the store lookup counts as not found.
		try {
			return XmppDbTool.getInstance(appContext).findGroupById(bare);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Null marks a one-person chat for the notification cache and the conversation delete.
	 */
	private String groupIdOrNull() {
		return forumDTO != null ? chatId : null;
	}

	/** The other person's address, as incoming messages carry it. */
	private String contactJid() {
		// E.g. chatId "u7" gives "u7@" followed by the default server name.
		return chatId + "@" + XmppConnectTool.DEFAULT_XMPP_SERVERNAME;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with clearMsgCache in onPause, so this conversation's notifications are held back
		// only while the screen is in front.
		NativeUtils.getInstance(appContext).addMsgCache(contactJid(), groupIdOrNull());
		// Download callbacks are only heard while the screen is resumed.
		DownLoaderProxy.getDownloader(appContext).registerDownloadObserver(this);
		markRead();
	}

	@Override
	protected void onPause() {
		super.onPause();
		NativeUtils.getInstance(appContext).clearMsgCache();
		DownLoaderProxy.getDownloader(appContext).deregisterDownloadObserver(this);
		// A recording in progress is discarded, not sent, when the screen leaves the front.
		if (recorder != null) {
			recorder.cancel();
			recorder = null;
			recordPanel.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		if (messageManager != null) {
			messageManager.deregisterObserver(this);
		}
		// Stops and releases any playing voice so the MediaPlayer does not outlive the screen.
		stopVoice();
		if (forwardDialog != null) {
			forwardDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The input bar gets the back key first; the activity handles back only when the bar does
		// not consume it.
		if (keyCode == KeyEvent.KEYCODE_BACK && msgEditView != null && msgEditView.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The conversation's messages count as read and its notifications go away.
	 */
	private void markRead() {
		// Copied so the background update targets the conversation shown at the call, even if a
		// switch happens before it runs.
		final String id = chatId;
		appContext.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					XmppDbTool.getInstance(appContext).updateReadStatus(id);
				} catch (Exception e) {
					LogUtils.e("chat read: " + e.getMessage());
				}
				// Runs after the store update, even when that failed, so the controller refreshes
				// in either case.
				XmppMsgController.Factory.create(0).refresh();
			}
		});
		NotificationUtils.cancel(forumDTO != null ? 10 : 1);
	}

	/********************************* history **********************************/

	/**
	 * The newest page of the conversation, or (earlier) the page before the oldest one shown.
	 */
	private void loadHistory(final boolean earlier) {
		// A tap on the header after a short page returns at once.
		if (earlier && noEarlier) {
			return;
		}
		// The cursor is the time of the oldest row shown; a null date asks for the newest page,
		// which is also what an earlier request gets when the list is empty.
		final Date before = earlier && !messages.isEmpty() ? new Date(messages.get(0).getTime()) : null;
		final String target = chatId;
		BaseTask<Void, List<XmppMsg>> task = new BaseTask<Void, List<XmppMsg>>() {
			@Override
			protected List<XmppMsg> doInBackground(Void... params) {
				try {
					// Runs off the main thread; a failure gives an empty page, which also sets
					// noEarlier because its size is below PAGE_SIZE.
					return XmppDbTool.getInstance(mContext).selectHistoryMessage(hostId, null, hostId, target, 0,
							before);
				} catch (Exception e) {
					LogUtils.e("chat history: " + e.getMessage());
					return new ArrayList<XmppMsg>();
				}
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<List<XmppMsg>>() {
			@Override
			public void onSucess(List<XmppMsg> result) {
				// Drops a page that arrives after the screen has switched to another conversation.
				if (!target.equals(chatId)) {
					return;
				}
				// A page as long as PAGE_SIZE keeps the header visible; a shorter one hides it.
				noEarlier = result.size() < XmppDbTool.PAGE_SIZE;
				earlierTv.setVisibility(noEarlier ? View.GONE : View.VISIBLE);
				if (earlier) {
					messages.addAll(0, result);
					adapter.notifyDataSetChanged();
					// With the header at position 0, 15 older rows sit at positions 1 to 15, so
					// setSelection(15) puts the newest of them at the top with the previous first
					// row just below, keeping the reader's place.
					listView.setSelection(result.size());
				} else {
					messages.clear();
					messages.addAll(result);
					adapter.notifyDataSetChanged();
					scrollToBottom();
				}
			}

			@Override
			public void onFailed(AlbumConnectException e) {
			}
		});
		task.execute();
	}

	private void scrollToBottom() {
		// Posted so the selection runs after the list has taken in the rows just added. The last
		// position counts the header: with 10 messages it is 10 + 1 - 1 = 10.
		listView.post(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(adapter.getCount() + listView.getHeaderViewsCount() - 1);
			}
		});
	}

	/********************************* sending **********************************/

	/**
	 * A new outgoing message of this conversation, of the type 0 text, 1 picture, 2 voice or 3 file.
	 */
	private XmppMsg newMessage(int type) {
		XmppMsg msg = new XmppMsg();
		// A random UUID is the id that status callbacks, the progress map, delete and playback all
		// match on.
		msg.setMsgId(UUID.randomUUID().toString());
		msg.setUserId(hostId);
		msg.setOut(true);
		msg.setSendStatus(MsgSendStatus.ING);
		msg.setTime(System.currentTimeMillis());
		msg.setMessageType(type);
		// In a group the friend id and user name are the user's own; in a one-person chat they are
		// the contact's address and name.
		if (forumDTO != null) {
			msg.setGroupId(chatId);
			msg.setGroupName(forumDTO.getName());
			msg.setFriendid(hostId + "@" + XmppConnectTool.DEFAULT_XMPP_SERVERNAME);
			msg.setUserName(appContext.getHost().getName());
		} else {
			msg.setFriendid(contactJid());
			msg.setUserName(contactName);
		}
		return msg;
	}

	private void send(XmppMsg msg) {
		// Without a manager the message is neither shown nor stored; only a warning appears.
		if (messageManager == null) {
			FoxToast.showWarning(this, R.string.ex_network_error, Toast.LENGTH_SHORT);
			return;
		}
		// The row appears at once in the ING state; onMessageStatusChanged updates it as the
		// engine reports.
		messages.add(msg);
		adapter.notifyDataSetChanged();
		scrollToBottom();
		messageManager.sendMessage(msg);
	}

	private void sendFile(String path, int type) {
		// A null or missing path only warns and sends nothing.
		File file = path == null ? null : new File(path);
		if (file == null || !file.exists()) {
			FoxToast.showWarning(this, getString(R.string.class_picture_unexist, path), Toast.LENGTH_SHORT);
			return;
		}
		XmppMsg msg = newMessage(type);
		msg.setLocalPath(path);
		msg.setName(file.getName());
		// File messages carry the file name as their text, which a file row shows before getName.
		if (type == 3) {
			msg.setMessage(file.getName());
		}
		send(msg);
	}

	@Override
	public void onSendMessageClick(String text, int type) {
		// Blank or whitespace-only input is ignored, while non-blank text is sent untrimmed.
		if (StringUtils.isEmpty(text == null ? null : text.trim())) {
			return;
		}
		XmppMsg msg = newMessage(0);
		msg.setMessage(text);
		send(msg);
	}

	/**
	 * Sends the pictures picked in the album (Bimp.drr); with an album chosen (group chat, "also
	 * save to the album") they are also added to that group album.
	 */
	private void sendPickedPictures(GroupAlbumListModel albumItem) {
		// Copied before Bimp.clearRecords empties the shared picker state, so both the loop and
		// the album message still have the paths.
		ArrayList<String> paths = new ArrayList<String>(Bimp.drr);
		Bimp.clearRecords();
		for (String path : paths) {
			sendFile(path, 1);
		}
		// The album message follows the pictures and goes out only when at least one path was
		// picked.
		if (albumItem != null && forumDTO != null && !paths.isEmpty()) {
			HashMap<String, Object> content = new HashMap<String, Object>();
			content.put("forumId", Long.valueOf(forumDTO.getId()));
			content.put("fieldId", Long.valueOf(forumDTO.getFieldId()));
			// The album id is text in the model; one that is not a number skips only the album
			// message, as the pictures are already sent.
			try {
				content.put("albumId", Long.valueOf(albumItem.getId()));
			} catch (NumberFormatException e) {
				LogUtils.e("album id: " + albumItem.getId());
				return;
			}
			content.put("name", albumItem.getName());
			content.put("description", "");
			content.put("localPaths", paths);
			// A type-0 message marked with the picture sys type, carrying the forum, field and
			// album ids and the local paths in its content map.
			XmppMsg msg = newMessage(0);
			msg.setSysType(SysType.PICTURE.getSysTypeValue());
			msg.setMessage(getString(R.string.chat_saved_to_album, paths.size(), albumItem.getName()));
			msg.setContent(content);
			send(msg);
		}
	}

	/**
	 * Sends the videos picked in the album as files; with "also save" (syn) in a group chat they
	 * are also added to the group's files.
	 */
	private void sendPickedVideos(boolean syn) {
		// The picker's video list is copied and cleared before sending, as with pictures.
		ArrayList<String> paths = new ArrayList<String>();
		for (ImageItem item : Bimp.videoItems) {
			paths.add(item.imagePath);
		}
		Bimp.videoItems.clear();
		for (String path : paths) {
			sendFile(path, 3);
		}
		// Same content map as for pictures but without album fields or a sys type.
		if (syn && forumDTO != null && !paths.isEmpty()) {
			HashMap<String, Object> content = new HashMap<String, Object>();
			content.put("forumId", Long.valueOf(forumDTO.getId()));
			content.put("fieldId", Long.valueOf(forumDTO.getFieldId()));
			content.put("localPaths", paths);
			XmppMsg msg = newMessage(0);
			msg.setMessage(getString(R.string.chat_saved_to_files, paths.size()));
			msg.setContent(content);
			send(msg);
		}
	}

	/**
	 * A message handed over by the forward search (ForwardContent) is sent here once.
	 */
	private void forwardIfAsked(Intent intent) {
		if (!"forward_view".equals(intent.getStringExtra("ViewFlag"))) {
			return;
		}
		Object content = intent.getSerializableExtra("ForwardContent");
		// Removed before use so the same intent never forwards twice.
		intent.removeExtra("ForwardContent");
		if (!(content instanceof XmppMsg)) {
			return;
		}
		XmppMsg source = (XmppMsg) content;
		// Only text may be forwarded without a file; a media message whose local file is gone is
		// refused.
		if (source.getMessageType() != 0 && !FileUtils.isFileExist(source.getLocalPath())) {
			FoxToast.showWarning(this, R.string.ex_file_not_found, Toast.LENGTH_SHORT);
			return;
		}
		// A fresh message of this conversation with its own id and time; only the content fields
		// come from the source.
		XmppMsg msg = newMessage(source.getMessageType());
		msg.setMessage(source.getMessage());
		msg.setLocalPath(source.getLocalPath());
		msg.setName(source.getName());
		msg.setLength(source.getLength());
		send(msg);
	}

	/********************************* the input bar **********************************/

	@Override
	public void onPictureAttachmentClick() {
		// A group with a known forum id passes it and the field id on to the picker; otherwise the
		// plain picker opens.
		if (forumDTO != null && forumDTO.getId() > 0) {
			UIhelper.startTakePicture(this, Constants.CAMERA_CHAT, forumDTO.getId(), forumDTO.getFieldId());
		} else {
			UIhelper.startTakePicture(this, Constants.CAMERA_CHAT);
		}
	}

	@Override
	public void onCameraAttachmentClick() {
		// onActivityResult sends the file at this path when the camera returns OK.
		cameraPath = UIhelper.startActionCamera(this, Constants.CAMERA_CHAT);
	}

	/**
	 * The stored phrases: the chosen one goes into the text box.
	 */
	@Override
	public void onCommentsClick() {
		final List<PhraseModel> phrases = appContext.getPhraseList();
		// Nothing is shown when no phrases are stored.
		if (CollectionUtils.isEmpty(phrases)) {
			return;
		}
		String[] items = new String[phrases.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = phrases.get(i).getContent();
		}
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Inserted at the cursor rather than appended.
				msgEditView.getEtContent().getText().insert(msgEditView.getEtContent().getSelectionStart(),
						phrases.get(which).getContent());
			}
		}).show();
	}

	@Override
	public void onVideoAttachmentClick() {
		UIhelper.startTakeVideo(this, Constants.CAMERA_VIDEO);
	}

	/**
	 * Left empty, so these attachment buttons do nothing here.
	 */
	@Override
	public void onFacetimeAttachmentClick() {
	}

	@Override
	public void onLocationAttachmentClick() {
	}

	@Override
	public void onBusinessCardAttachmentClick() {
	}

	@Override
	public void onCameraShootingAttachmentClick() {
		onCameraAttachmentClick();
	}

	@Override
	public void onVoiceRecordingStart() {
		// Any playing voice stops before a recording starts.
		stopVoice();
		recordPath = Constants.buildAudioPath() + StringUtils.getUUID() + ".amr";
		recorder = new FleafMediaRecorder(recordEffect, recordPath);
		// When start throws, the recorder is dropped and the panel stays hidden, so a later
		// complete or cancel finds no recorder and does nothing.
		try {
			recorder.start();
			recordHint.setText(R.string.chat_record_slide_cancel);
			recordPanel.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			recorder = null;
			FoxToast.showWarning(this, e.getMessage(), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onVoiceRecordingComplete() {
		recordPanel.setVisibility(View.GONE);
		if (recorder == null) {
			return;
		}
		// Cleared before stopping so a second complete or cancel cannot act on the same recorder.
		FleafMediaRecorder done = recorder;
		recorder = null;
		// Read before stop; a stop that throws or a duration under 1 counts as too short and the
		// file is discarded.
		long length = done.getRecordDuration();
		try {
			done.stop();
		} catch (Exception e) {
			done.cancel();
			FoxToast.showWarning(this, R.string.chat_record_too_short, Toast.LENGTH_SHORT);
			return;
		}
		if (length < 1) {
			done.cancel();
			FoxToast.showWarning(this, R.string.chat_record_too_short, Toast.LENGTH_SHORT);
			return;
		}
		XmppMsg msg = newMessage(2);
		msg.setLocalPath(recordPath);
		msg.setName(new File(recordPath).getName());
		msg.setLength(length);
		send(msg);
	}

	@Override
	public void onVoiceRecordingCancle() {
		recordPanel.setVisibility(View.GONE);
		if (recorder != null) {
			recorder.cancel();
			recorder = null;
		}
	}

	@Override
	public void onMessageChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onMessageInputBoxSelected() {
	}

	@Override
	public void onInputListener(InputAction action, Object... args) {
		switch (action) {
		case ACTION_RECORD_MOVE:
			// A true first argument shows the cancel hint; false or missing keeps the
			// slide-to-cancel hint.
			boolean cancel = args.length > 0 && Boolean.TRUE.equals(args[0]);
			recordHint.setText(cancel ? R.string.cancel_record_tips : R.string.chat_record_slide_cancel);
			break;
		case ACTION_UPLOAD_VIDEO:
			onVideoAttachmentClick();
			break;
		case ACTION_UPLOAD_DOC:
			UIhelper.startSelectFile(this, 0);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks send nothing; cameraPath then stays until the next camera launch
		// replaces it.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_CAMERA && cameraPath != null) {
			sendFile(cameraPath, 1);
			cameraPath = null;
		} else if (requestCode == REQUEST_FILE && data != null) {
			// Each picked file becomes its own type-3 message; a missing one only warns.
			for (String path : pickedFiles(data)) {
				sendFile(path, 3);
			}
		}
	}

	/**
	 * The files FileExp returns: a list under "paths", one under "path", or the data uri.
	 */
	private static List<String> pickedFiles(Intent data) {
		// The first form present wins: with both "paths" and "path", only the list is used. An
		// intent with none gives an empty list.
		List<String> paths = new ArrayList<String>();
		ArrayList<String> list = data.getStringArrayListExtra("paths");
		if (list != null) {
			paths.addAll(list);
		} else if (data.getStringExtra("path") != null) {
			paths.add(data.getStringExtra("path"));
		} else if (data.getData() != null && data.getData().getPath() != null) {
			paths.add(data.getData().getPath());
		}
		return paths;
	}

	/********************************* engine callbacks **********************************/

	@Override
	public void onMessageStatusChanged(final OperatingStatus status, final XmppMsg message, final int percent) {
		// Posted to the main thread. The engine's message is matched by id, and its status, bean
		// and source URL are copied onto the row object shown rather than replacing it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (XmppMsg shown : messages) {
					if (shown.getMsgId() != null && shown.getMsgId().equals(message.getMsgId())) {
						shown.setSendStatus(message.getSendStatus());
						if (message.getXmppBean() != null) {
							shown.setXmppBean(message.getXmppBean());
						}
						if (message.getSource() != null) {
							shown.setSource(message.getSource());
						}
						// Only a running transfer keeps a percent; any other status removes the
						// bar.
						if (status == OperatingStatus.RUNNING) {
							progress.put(shown.getMsgId(), percent);
						} else {
							progress.remove(shown.getMsgId());
						}
						adapter.notifyDataSetChanged();
						break;
					}
				}
			}
		});
	}

	@Override
	public void onMessageReceived(final XmppMsg message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Only messages of this conversation are added; each one also marks the
				// conversation read, since it is on screen.
				if (chatId != null && chatId.equals(message.getChatId())) {
					messages.add(message);
					adapter.notifyDataSetChanged();
					scrollToBottom();
					markRead();
				}
			}
		});
	}

	/**
	 * DownLoaderProxy: FINISHED (or PENDING, already there) with the message, RUNNING with the
	 * percent of the current download, ERRED.
	 */
	@Override
	public void statusChanged(final Object... obj) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// obj[0] must be an OperatingStatus; other shapes are ignored.
				if (obj == null || obj.length == 0) {
					return;
				}
				OperatingStatus status = (OperatingStatus) obj[0];
				if ((status == OperatingStatus.FINISHED || status == OperatingStatus.PENDING) && obj.length > 1
						&& obj[1] instanceof XmppMsg) {
					downloaded((XmppMsg) obj[1]);
				} else if (status == OperatingStatus.RUNNING && obj.length > 1 && obj[1] instanceof Integer) {
					// RUNNING carries only a percent, so the row is found by the downloader's
					// current id, compared with message uuids.
					String id = DownLoaderProxy.getDownloader(appContext).getDownloadId();
					XmppMsg msg = findByUuid(id);
					if (msg != null) {
						progress.put(msg.getMsgId(), (Integer) obj[1]);
						adapter.notifyDataSetChanged();
					}
				} else if (status == OperatingStatus.ERRED) {
					// A failed download drops the pending open and warns.
					pendingOpen = null;
					FoxToast.showWarning(FleafChatView.this, R.string.ex_file_download_fail, Toast.LENGTH_SHORT);
				}
			}
		});
	}

	private XmppMsg findByUuid(String uuid) {
		if (uuid == null) {
			return null;
		}
		for (XmppMsg msg : messages) {
			if (uuid.equals(msg.getUuid())) {
				return msg;
			}
		}
		return null;
	}

	private void downloaded(XmppMsg media) {
		String path = media.getLocalPath();
		// When the reported path is empty or has no file, the file is taken to be in the audio
		// folder under the message name.
		if (StringUtils.isEmpty(path) || !FileUtils.isFileExist(path)) {
			path = Constants.buildAudioPath() + media.getName();
		}
		XmppMsg shown = findByUuid(media.getUuid());
		if (shown != null) {
			shown.setLocalPath(path);
			progress.remove(shown.getMsgId());
			// Written to the store so the file is found locally when the history loads again.
			XmppDbTool.getInstance(appContext).updateVoicePath(shown.getMsgId(), shown.getFriendid(), path);
			adapter.notifyDataSetChanged();
			// Only the message the user tapped opens when its download ends; other finished
			// downloads just update their rows.
			if (shown.getUuid().equals(pendingOpen)) {
				pendingOpen = null;
				open(shown);
			}
		}
	}

	/********************************* message actions **********************************/

	/**
	 * A voice plays, a file opens, a picture shows full size; what is not on the device yet is
	 * fetched first.
	 */
	private void open(XmppMsg msg) {
		switch (msg.getMessageType()) {
		case 1: {
			// Pictures go to the gallery with their remote source and local path.
			GalleryParam param = new GalleryParam();
			param.setUrl(msg.getSource());
			param.setThumbUrl(msg.getSource());
			param.setFilePath(msg.getLocalPath());
			UIhelper.showPicInGallery(this, GalleryType.chatImages.getType(), 0, param);
			break;
		}
		case 2:
		case 3:
			// A local file plays or opens at once; with only a source URL, the download starts and
			// the row shows a bar from 0; with neither, a warning.
			if (FileUtils.isFileExist(msg.getLocalPath())) {
				if (msg.getMessageType() == 2) {
					playVoice(msg);
				} else {
					FileUtils.openLocalFile(msg.getLocalPath(), this);
				}
			} else if (!StringUtils.isEmpty(msg.getSource())) {
				pendingOpen = msg.getUuid();
				progress.put(msg.getMsgId(), 0);
				adapter.notifyDataSetChanged();
				DownLoaderProxy.getDownloader(appContext).start(msg);
			} else {
				FoxToast.showWarning(this, R.string.ex_file_not_found, Toast.LENGTH_SHORT);
			}
			break;
		default:
			break;
		}
	}

	private void playVoice(XmppMsg msg) {
		// Checked before stopVoice clears playingId: tapping the voice that is playing stops it,
		// tapping another switches to it.
		boolean same = msg.getMsgId().equals(playingId);
		stopVoice();
		if (same) {
			return;
		}
		try {
			player = new MediaPlayer();
			player.setDataSource(msg.getLocalPath());
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopVoice();
				}
			});
			// prepare runs synchronously; any failure on the way stops and releases the player and
			// warns that the audio is broken.
			player.prepare();
			player.start();
			playingId = msg.getMsgId();
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			stopVoice();
			FoxToast.showWarning(this, R.string.ex_audio_is_broken, Toast.LENGTH_SHORT);
		}
	}

	private void stopVoice() {
		if (player != null) {
			try {
				// stop can throw in some player states; release follows either way.
				player.stop();
			} catch (IllegalStateException e) {
				LogUtils.w("voice stop: " + e.getMessage());
			}
			player.release();
			player = null;
		}
		// Refreshes only when a voice was marked playing, and the adapter can still be null when
		// this runs early.
		if (playingId != null) {
			playingId = null;
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void showMessageMenu(final XmppMsg msg) {
		// String ids are kept beside the labels, so a choice maps back by id: copy for text only,
		// resend for the user's own failed messages only, forward and delete always.
		final List<Integer> actions = new ArrayList<Integer>();
		if (msg.getMessageType() == 0) {
			actions.add(R.string.copy);
		}
		actions.add(R.string.chat_forward);
		if (msg.isOut() && msg.getSendStatus() == MsgSendStatus.FAIL) {
			actions.add(R.string.chat_resend);
		}
		actions.add(R.string.delete);
		String[] items = new String[actions.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = getString(actions.get(i));
		}
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int action = actions.get(which);
				if (action == R.string.copy) {
					ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setPrimaryClip(ClipData.newPlainText("message", msg.getMessage()));
				} else if (action == R.string.chat_forward) {
					forward(msg);
				} else if (action == R.string.chat_resend) {
					resend(msg);
				} else {
					// The last branch is delete, removing the one message from the store and the
					// list.
					XmppDbTool.getInstance(appContext).deleteOneMessage(msg.getMsgId());
					messages.remove(msg);
					adapter.notifyDataSetChanged();
				}
			}
		}).show();
	}

	private void forward(XmppMsg msg) {
		// One forward search at a time; onDestroy also dismisses it.
		if (forwardDialog != null) {
			forwardDialog.dismiss();
		}
		forwardDialog = new SearchDialog(this, handler, appContext, Constants.FROM_FORWARD_VIEW, null, msg);
		forwardDialog.setActivity(this, false);
		forwardDialog.show();
		loadContactsIfNeeded();
	}

	/**
	 * The forward search looks through the contact tree, read once when it is not in memory yet.
	 */
	private void loadContactsIfNeeded() {
		// Nothing to do when the group list is held; a failed load leaves it empty, so the next
		// forward tries again.
		if (!CollectionUtils.isEmpty(appContext.getGroupList())) {
			return;
		}
		BaseTask<Void, List<ContactGroup>> task = new BaseTask<Void, List<ContactGroup>>() {
			@Override
			protected List<ContactGroup> doInBackground(Void... params) {
				return ContactsFragment.fetchContactGroups(mContext);
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<List<ContactGroup>>() {
			@Override
			public void onSucess(List<ContactGroup> result) {
				appContext.setGroupList(result);
			}

			@Override
			public void onFailed(AlbumConnectException e) {
			}
		});
		task.execute();
	}

	private void resend(XmppMsg msg) {
		if (messageManager == null) {
			return;
		}
		// The same message object and id are sent again; the row shows sending until a status
		// callback arrives.
		msg.setSendStatus(MsgSendStatus.ING);
		adapter.notifyDataSetChanged();
		messageManager.sendMessage(msg);
	}

	private void showMenu(View anchor) {
		// Position 0 opens group info or the contact's profile; position 1 clears the history.
		if (menuWindow == null) {
			menuWindow = new RTListWindow(this);
			List<OperItem> items = new ArrayList<OperItem>();
			items.add(forumDTO != null ? new OperItem(R.drawable.interaction_group, R.string.view_title_group_info)
					: new OperItem(R.drawable.default_avatar, R.string.settings_profiles_title));
			items.add(new OperItem(R.drawable.icon_cross_round_red, R.string.clear_chat_record));
			menuWindow.setList(items);
			menuWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					menuWindow.dismiss();
					if (position == 0) {
						if (forumDTO != null) {
							Intent intent = new Intent(FleafChatView.this, GroupInfoActivity.class);
							Bundle bundle = new Bundle();
							bundle.putParcelable("ForumDTO", forumDTO);
							intent.putExtras(bundle);
							startActivity(intent);
						} else {
							UIhelper.toSinature(FleafChatView.this, chatId, null, contactName);
						}
					} else {
						clearHistory();
					}
				}
			});
		}
		menuWindow.show(anchor);
	}

	private void clearHistory() {
		// A bare message carries the conversation key for the delete: the group id (null in a
		// one-person chat) and the chat id as friend id.
		XmppMsg msg = new XmppMsg();
		msg.setGroupId(groupIdOrNull());
		msg.setFriendid(chatId);
		XmppDbTool.getInstance(appContext).deleteOneConversation(msg);
		messages.clear();
		// Nothing older remains, so the header hides and earlier loads stop.
		noEarlier = true;
		earlierTv.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
	}

	/********************************* rows **********************************/

	private final Html.ImageGetter emotionGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			// Emotion sources are looked up as drawable names of this package; an unknown name
			// gives null.
			int id = getResources().getIdentifier(source, "drawable", getPackageName());
			if (id == 0) {
				return null;
			}
			Drawable d = getResources().getDrawable(id);
			// Sized to the small emotion dimension so icons fit the text line.
			int size = getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_small);
			d.setBounds(0, 0, size, size);
			return d;
		}
	};

	private CharSequence textOf(XmppMsg msg) {
		String text = msg.getMessage() == null ? "" : msg.getMessage();
		// Escaped first, so characters such as < in the message show as typed; replaceEmotionTag
		// then runs on the escaped text, and the result is parsed with emotionGetter.
		return Html.fromHtml(EmotionTagHelper.replaceEmotionTag(TextUtils.htmlEncode(text)), emotionGetter, null);
	}

	/**
	 * Reads the activity's messages, progress and playingId directly; every change to them is
	 * followed by notifyDataSetChanged.
	 */
	class MessageAdapter extends BaseAdapter {

		private static final int TYPE_LEFT = 0;
		private static final int TYPE_RIGHT = 1;
		private static final int TYPE_SYS = 2;

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, so ids shift when older pages are inserted at the front.
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			XmppMsg msg = messages.get(position);
			// A sys value of 1 or more makes an event line whatever the direction.
			if (msg.getSys() >= 1) {
				return TYPE_SYS;
			}
			return msg.isOut() ? TYPE_RIGHT : TYPE_LEFT;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			final XmppMsg msg = messages.get(position);
			int type = getItemViewType(position);
			// A recycled view already has the layout of its type, since getItemViewType decides
			// both.
			if (v == null) {
				int layout = type == TYPE_SYS ? R.layout.item_chat_sys_left
						: type == TYPE_RIGHT ? R.layout.item_chat_right : R.layout.item_chat_left;
				v = LayoutInflater.from(FleafChatView.this).inflate(layout, parent, false);
			}
			TextView timeTv = (TextView) v.findViewById(R.id.item_chat_time);
			// E.g. messages at 10:00 and 10:04 share one time line, while 10:00 and 10:06 get one
			// each, the gap being over TIME_GAP.
			boolean showTime = position == 0 || msg.getTime() - messages.get(position - 1).getTime() > TIME_GAP;
			timeTv.setVisibility(showTime ? View.VISIBLE : View.GONE);
			timeTv.setText(formatTime(msg.getTime()));
			if (type == TYPE_SYS) {
				((TextView) v.findViewById(R.id.item_chat_sys_text)).setText(sysLine(msg));
				return v;
			}

			ImageView avatar = (ImageView) v.findViewById(R.id.item_chat_avatar);
			// Own rows use the host's avatar; other rows use the bare form of the friend id.
			final String senderId = msg.isOut() ? hostId : XmppMsg.bareId(msg.getFriendid());
			bmManager.displayAvatarImage(Constants.buildAvatarUrl(httpUtils.getHost(), senderId), avatar);
			avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					UIhelper.toSinature(FleafChatView.this, senderId, null, msg.isOut() ? null : msg.getUserName());
				}
			});
			TextView nameTv = (TextView) v.findViewById(R.id.item_chat_name);
			if (nameTv != null) {
				// Sender names show only on incoming rows of a group chat; layouts without a name
				// view skip this.
				boolean showName = forumDTO != null && !msg.isOut();
				nameTv.setVisibility(showName ? View.VISIBLE : View.GONE);
				nameTv.setText(msg.getUserName());
			}

			TextView textTv = (TextView) v.findViewById(R.id.item_chat_text);
			ImageView pictureIv = (ImageView) v.findViewById(R.id.item_chat_picture);
			View voiceV = v.findViewById(R.id.item_chat_voice);
			TextView voiceTv = (TextView) v.findViewById(R.id.item_chat_voice_length);
			View fileV = v.findViewById(R.id.item_chat_file);
			TextView fileTv = (TextView) v.findViewById(R.id.item_chat_file_name);
			ProgressBar fileProgress = (ProgressBar) v.findViewById(R.id.item_chat_file_progress);
			// All content views are hidden first because a recycled row may have shown another
			// message type.
			textTv.setVisibility(View.GONE);
			pictureIv.setVisibility(View.GONE);
			voiceV.setVisibility(View.GONE);
			fileV.setVisibility(View.GONE);
			View content;
			switch (msg.getMessageType()) {
			case 1:
				content = pictureIv;
				// A picture on the device loads from its path, otherwise from the source URL.
				if (FileUtils.isFileExist(msg.getLocalPath())) {
					bmManager.loadBitmapFromLocal(msg.getLocalPath(), pictureIv);
				} else {
					bmManager.displayImage(msg.getSource(), pictureIv);
				}
				break;
			case 2:
				content = voiceV;
				voiceTv.setText(getString(R.string.chat_voice_length, msg.getLength()));
				voiceV.setSelected(msg.getMsgId().equals(playingId));
				break;
			case 3:
				content = fileV;
				fileTv.setText(!StringUtils.isEmpty(msg.getMessage()) ? msg.getMessage() : msg.getName());
				// The bar shows only while the progress map holds this message's id.
				Integer percent = progress.get(msg.getMsgId());
				fileProgress.setVisibility(percent != null ? View.VISIBLE : View.GONE);
				fileProgress.setProgress(percent != null ? percent : 0);
				break;
			default:
				content = textTv;
				textTv.setText(textOf(msg));
				break;
			}
			content.setVisibility(View.VISIBLE);
			// Tap opens and long press shows the action menu; both are rebound on every getView,
			// so they follow the message at this position.
			content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					open(msg);
				}
			});
			content.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					showMessageMenu(msg);
					return true;
				}
			});

			View sending = v.findViewById(R.id.item_chat_sending);
			View failed = v.findViewById(R.id.item_chat_failed);
			// Only layouts with both status views show them; PENDING and ING both count as
			// sending, and tapping the failed mark resends.
			if (sending != null && failed != null) {
				int status = msg.getSendStatus();
				sending.setVisibility(status == MsgSendStatus.ING || status == MsgSendStatus.PENDING ? View.VISIBLE
						: View.GONE);
				failed.setVisibility(status == MsgSendStatus.FAIL ? View.VISIBLE : View.GONE);
				failed.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						resend(msg);
					}
				});
			}
			return v;
		}
	}

	/**
	 * The line of a group event: a member joined, left or was removed (the message holds the
	 * member's name), or the text the event came with.
	 */
	private String sysLine(XmppMsg msg) {
		// Any other sys type shows its message text as is.
		String type = msg.getSysType();
		String text = msg.getMessage() == null ? "" : msg.getMessage();
		if (SysType.GROUP_MEN_ADD.getSysTypeValue().equals(type)) {
			return getString(R.string.chat_member_joined, text);
		} else if (SysType.GROUP_MEM_EXIT.getSysTypeValue().equals(type)) {
			return getString(R.string.chat_member_left, text);
		} else if (SysType.GROUP_MEM_REMOVE.getSysTypeValue().equals(type)) {
			return getString(R.string.chat_member_removed, text);
		}
		return text;
	}

	private String formatTime(long millis) {
		Date date = new Date(millis);
		// Today's messages show only the hour and minute; e.g. one from yesterday at 9:05 shows
		// the full date followed by 09:05.
		if (DateUtils.formatDay(date).equals(DateUtils.formatDay(new Date()))) {
			return DateUtils.formatDate(date, "HH:mm");
		}
		return DateUtils.formatDate(date, "yyyy-MM-dd HH:mm");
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
