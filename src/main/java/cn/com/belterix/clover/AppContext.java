/*
 * Holds process-wide state for the app as its Application object. onCreate stores the static
 * instance, opens the "account_settings" preferences, builds the setting, message, remote and
 * upload managers, applies the saved language, and sets up the image loader. The signed-in account
 * is kept in those preferences, and getHost rebuilds the host contact from it on demand. Contacts
 * live in three id-keyed maps plus an organisation tree in groupList, which is flattened into a
 * search map and list and then merged with forums into contactItemlist. The tweet list is kept in
 * memory and written per user to disk, and IntentMediaPlayer forwards playback to whichever
 * concrete player has been set.
 */
package cn.com.belterix.clover;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;

import cn.com.belterix.clover.album.model.PhraseModel;
import cn.com.belterix.clover.chat.MessageManager;
import cn.com.belterix.clover.chat.MessageManagerImpl;
import cn.com.belterix.clover.common.ActivityMonitor;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.clover.common.ExecutorProxy;
import cn.com.belterix.clover.common.SettingManager;
import cn.com.belterix.clover.common.comment.OnSendMessageListener;
import cn.com.belterix.clover.common.listener.AudioPlayActionListener;
import cn.com.belterix.clover.common.listener.OnPubNoticeListener;
import cn.com.belterix.clover.common.sort.PinyinComparator;
import cn.com.belterix.clover.entity.Account;
import cn.com.belterix.clover.entity.LikeUser;
import cn.com.belterix.clover.entity.TweetList;
import cn.com.belterix.clover.manager.dto.ClassFileDTO;
import cn.com.belterix.clover.manager.dto.ExamCourseDTO;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.manager.dto.Members;
import cn.com.belterix.clover.manager.dto.UpdateData;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.media.FleafMediaPlayer;
import cn.com.belterix.clover.media.MediaplayerListener;
import cn.com.belterix.clover.model.ClassNoticeGroup;
import cn.com.belterix.clover.model.ClassNoticeReceiver;
import cn.com.belterix.clover.model.ContactGroup;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.model.ConversionContact;
import cn.com.belterix.clover.model.MediaState;
import cn.com.belterix.clover.model.NewFriend;
import cn.com.belterix.clover.model.TagItem;
import cn.com.belterix.clover.model.ThreadStatus;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.model.User;
import cn.com.belterix.clover.service.AudioService;
import cn.com.belterix.clover.service.PlayerService;
import cn.com.belterix.clover.service.xmpp.XmppChatService;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.utils.MatchHelper;
import cn.com.belterix.clover.utils.NativeUtils;
import cn.com.belterix.clover.utils.remote.RemoteManager;
import cn.com.belterix.clover.utils.remote.RemoteManagerImpl;
import cn.com.belterix.clover.utils.upload.UploadTweetManager;
import cn.com.belterix.clover.widget.Cloze;
import cn.com.belterix.tweet.entity.Tweet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbManager;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.util.LogUtils;
import com.media.FoxBitmap;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tools.CacheUtils;
import com.tools.CrashHandler;
import com.tools.HttpUtils;
import com.tools.SharedPreferenceUtils;
import com.utils.BitmapManager;
import com.utils.CollectionUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppContext extends Application {
	/**
	 * Set in onCreate and lazily in getSharedPreferenceUtils. Most instance methods read this
	 * field directly instead of calling the getter, so they need onCreate to have run first.
	 */
	public static SharedPreferenceUtils sharedPreferenceUtils;
	public final static String TAG = "LeChat-AppContext";
	private static AppContext instance;

	public static boolean isUpdateExist = true;
	/**
	 * 上传微课状态
	 */
	private int uploadWeikeState = -1;

	public String vfsUrl;

	private static NotificationManager notificationManager;
	private BitmapManager bitmapManager;

	/**
	 * Falls back to building the store from the static instance with the same file name onCreate
	 * uses, for static callers that may run without an AppContext reference.
	 */
	public static SharedPreferenceUtils getSharedPreferenceUtils() {
		if (sharedPreferenceUtils == null) {
			sharedPreferenceUtils = SharedPreferenceUtils.getInstances(
					"account_settings", instance);
		}
		return sharedPreferenceUtils;
	}

	/**
	 * Reads the preference on every call and also caches the value in the public vfsUrl field, so
	 * that field holds whatever the last call returned.
	 */
	public String getVfsUrl() {
		vfsUrl = sharedPreferenceUtils.getString("key_vfsUrl");
		return vfsUrl;
	}

	public String getApps() {
		// The empty default lets hasPersonReply and hasGroupReply call contains without a null
		// check.
		String apps = sharedPreferenceUtils.getString("key_apps", "");
		return apps;
	}
	
	public ExecutorProxy getExecutor() {
		// Created on first request and reused afterwards.
		if (executor == null) {
			executor = new ExecutorProxy();
		}
		return executor;
	}

	public List<PhraseModel> getPhraseList() {
		return phraseList;
	}

	public void setPhraseList(List<PhraseModel> phraseList) {
		this.phraseList = phraseList;
	}

	public List<ForumDTO> getForumList() {
		return forumList;
	}

	public void setForumList(List<ForumDTO> forumList) {
		// Also rebuilds the search list so that forums appear next to organisation contacts.
		// initContactSearchItems adds forums only while groupList is non-empty.
		this.forumList = forumList;
		initContactSearchItems();
	}

	public static AppContext getInstance() {
		return instance;
	}

	/**
	 * remoteManager, messageManager and mUploadManager are assigned in onCreate, so these getters
	 * return null before then.
	 */
	public RemoteManager getRemoteManager() {
		return remoteManager;
	}

	public UploadTweetManager getUploadManager() {
		return mUploadManager;
	}

	public MessageManager<XmppMsg> getMessageManager() {
		return messageManager;
	}

	public boolean isUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(boolean updateTime) {
		this.updateTime = updateTime;
	}

	public BitmapManager getBitmapManager() {
		if (bitmapManager == null) {
			bitmapManager = new BitmapManager();
		}
		return bitmapManager;
	}

	public SettingManager getSettingManager() {
		return settingManager;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// instance is set first because getSharedPreferenceUtils and other static access depend on
		// it. Preferences are opened before SettingManager, which is built from them, and before
		// initResConfig, which reads the saved language key.
		instance = this;
		DbManager.init(instance);
		sharedPreferenceUtils = SharedPreferenceUtils.getInstances(
				"account_settings", this);
		settingManager = new SettingManager(sharedPreferenceUtils);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.start(this);
		cacheUtils = new CacheUtils();
		messageManager = new MessageManagerImpl(this);
		remoteManager = new RemoteManagerImpl(this);
		mUploadManager = new UploadTweetManager(this);
		initResConfig();
		registerActivityLifecycleCallbacks(new ActivityMonitor());
		initImageLoader(this);
	}
	
	/**
	 * Loader threads run at priority NORM_PRIORITY - 2, which is 3. The disk cache is capped at 50
	 * * 1024 * 1024 = 52,428,800 bytes, and cache files are named by MD5. LIFO ordering loads the
	 * most recently requested images first.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.diskCacheSize(50 * 1024 * 1024); // 50 Mb
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		ImageLoader.getInstance().init(config.build());
	}

	/**
	 * 当前用户信息
	 */
	private ContactItem host;

	/**
	 * Replaces the cached host. getHost reloads from preferences only while this is null.
	 */
	public void setHost(ContactItem contactItem) {
		host = contactItem;
	}

	/**
	 * Builds the host from preferences on first use and reuses it until setHost or
	 * clearAllContextDataWithoutUserID replaces it.
	 */
	public ContactItem getHost() {
		if (host == null) {
			host = getHost(sharedPreferenceUtils);
		}
		return host;
	}

	/**
	 * 当前角色
	 */
	public String getHostRole() {
		// Anything that is neither parent nor student falls through to "teacher".
		return getHost().isParent() ? "parent" : getHost().isStudent() ? "student" : "teacher";
	}

	public boolean OperAuthorVerify() {
		return settingManager.operAuthorVerify();
	}
	public boolean isHostTeacher() {
		return getHost().isTeacher();
	}

	/**
	 * 用来判断网络是否连通
	 */
	public boolean isNetworkConnected() {
		// Returns false when there is no active network. A network that is still connecting counts
		// as connected.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnectedOrConnecting();
	}

	private Gson expandGson;

	public Gson expandGson() {
		if (expandGson == null) {
			GsonBuilder builder = new GsonBuilder()
					.excludeFieldsWithoutExposeAnnotation();
			expandGson = builder.create();
		}
		return expandGson;
	}

	/**
	 * 删除好友
	 * 
	 * @param uid
	 *            ID
	 */
	public void deleteFriend(String uid) {
		// Only the friend map is touched. A contact with the same id in the chat or class map
		// stays there.
		if (frendItemMap.containsKey(uid))
			frendItemMap.remove(uid);
	}

	/**
	 * 获取联系人
	 */
	public ContactItem getContactItem(String contactId) {
		// Looks the id up in the chat, class and friend maps in that order, then in the
		// organisation map. That last map is keyed by Long, so an id that none of the first three
		// maps holds must parse as a number, or Long.parseLong throws NumberFormatException.
		ContactItem contactItem = contactItemMap.get(contactId);
		if (contactItem == null) {
			contactItem = clazzItemMap.get(contactId);
		}
		if (null == contactItem) {
			contactItem = frendItemMap.get(contactId);
		}
		if (contactItem == null) {
			// 获取下组织机构联系人
			if (groupContactItemmap == null) {
				// The organisation map is built from groupList on first need.
				initGroupContactItems();
			}
			contactItem = groupContactItemmap.get(Long.parseLong(contactId));
		}
		return contactItem;
	}

	public void addContactItem(ContactItem contactItem, int type) {

		// Type 1 goes to the friend map and type 2 to the class map. Any other type is ignored,
		// and the chat map is filled only by addContackItem.
		switch (type) {
		case 1:
			frendItemMap.put(contactItem.getId(), contactItem);
			break;
		case 2:
			clazzItemMap.put(contactItem.getId(), contactItem);
			break;
		default:
			break;
		}
	}

	/**
	 * 清空所有的联系人
	 */
	public void clearAllContactItems() {
		// Empties only the chat map. The friend and class maps keep their entries.
		contactItemMap.clear();
	}

	public List<ContactGroup> getGroupList() {
		LogUtils.e("getGroupList ...");
		return groupList;
	}

	public void setGroupList(List<ContactGroup> groupList) {
		// Copies into the existing list instead of replacing it, so references already handed out
		// by getGroupList see the new groups. It then sorts them and rebuilds the organisation
		// search cache.
		this.groupList.clear();
		this.groupList.addAll(groupList);
		sortList();
		initGroupContactItems();
	}
	
	/**
	 * Use this after groups were changed in place: it re-sorts and rebuilds the search cache
	 * without replacing the list.
	 */
	public void resetGroupList() {
		sortList();
		initGroupContactItems();
	}

	public void sortList() {
		PinyinComparator comparator = new PinyinComparator();
		if (!CollectionUtils.isEmpty(groupList)) {
			for (ContactGroup group : groupList) {
				sortList(group, comparator);
			}
		}
	}
	/**
	 * Sorts this group's users with the pinyin comparator, then recurses into child groups unless
	 * the group is a leaf, so the whole subtree is ordered.
	 */
	public void sortList(ContactGroup group, PinyinComparator comparator) {
		if (!CollectionUtils.isEmpty(group.getList())) {
			Collections.sort(group.getList(), comparator);
		}
		if (group.isLeaf()) {
			return;
		}else {
			for (ContactGroup child : group.getChilds()) {
				sortList(child, comparator);
			}
		}
	}
	
	public void setClassNoticeGroupList(ArrayList<ClassNoticeGroup> groupList) {
		// Cleared first so that receivers from a previous call don't linger. A null argument
		// leaves the list empty.
		groupClassNoticelist.clear();
		String baseUrl = NativeUtils.getInstance(this).getMainHost();
		if(groupList!=null){
			int gsize = groupList.size();
			for(int i=0; i < gsize; i++) {
				
				String gname = groupList.get(i).getName();
				ArrayList<ClassNoticeReceiver> list = groupList.get(i).getList();
				// Groups with no receivers are skipped. Each receiver becomes a ContactItem
				// labelled with its group's name.
				if(list==null || list.size()<=0) continue;
				for(int j = 0;j<list.size();j++){
					groupClassNoticelist.add(new ContactItem(list.get(j), baseUrl, gname));
				}
			}
		}
	}


	/**
	 * Finds the cached tweet equal to praiseItem and copies its praise count, like flag, comment
	 * count and comments. The host is then added to the front of the likers when liked and not
	 * already listed, and removed when unliked. Nothing happens if the tweet is not cached.
	 */
	public void flushTweetCache(TweetItem praiseItem) {
		int index = getTweetItems().indexOf(praiseItem);
		if (index != -1) {
			TweetItem tweetItem = getTweetItems().get(index);
			tweetItem.setPraiseCount(praiseItem.getPraiseCount());
			tweetItem.setLove(praiseItem.isLove());
			tweetItem.setCommentsCount(praiseItem.getCommentsCount());
			tweetItem.setTweetCommentItems(praiseItem.getTweetCommentItems());
			LikeUser user = new LikeUser(getHost().getId(), getHost()
					.getName(), getHost().getRole());
			if (praiseItem.isLove()) {
				if (!tweetItem.getLikeUsers().contains(user)) {
					tweetItem.getLikeUsers().add(0, user);
				}
			} else {
				tweetItem.getLikeUsers().remove(user);
			}

		}

	}

	public void frushPraiseCache(TweetItem praiseItem) {
		// Updates memory first, then writes the whole tweet list to disk.
		flushTweetCache(praiseItem);
		flushTweetCache();
	}

	public ArrayList<ContactItem> getClassNoticeReceiverList() {

		return groupClassNoticelist;
	}
	
	private void initGroupContactItems() {
		// Creates a fresh map and list instead of clearing the old ones, so a list obtained
		// earlier keeps its old contents. Each top-level group starts its path from an empty
		// builder.
		groupContactItemmap = new ConcurrentHashMap<Long, ContactItem>();
		groupContactItemlist = new CopyOnWriteArrayList<ContactItem>();
		if (groupList != null && groupList.size() > 0) {
			for (ContactGroup group : groupList) {
				StringBuilder sb = new StringBuilder();
				fillContactCache(groupContactItemmap, groupContactItemlist, sb,
						group);
			}
		}
	}
	
	/**
	 * Adds one group's users into the existing organisation cache. It does nothing when the cache
	 * has never been built.
	 */
	public void fillOrgCache(ContactGroup group) {
		if (group == null || groupContactItemmap == null) {
			return;
		}
		synchronized (groupContactItemmap) {
			StringBuilder builder = new StringBuilder();
			fillContactCache(groupContactItemmap, groupContactItemlist, builder, group);
		}
	}

	/**
	 * 该填充缓存是按name 分组来搜索的
	 * */
	private void fillContactCache(Map<Long, ContactItem> map,
			List<ContactItem> list, StringBuilder sb, final ContactGroup group) {
		// Groups with id up to 6 start the path with their bare name, and deeper groups append ">"
		// plus their name. For example, group "School" (id 3) with child "Grade 1" (id 12) labels
		// that child's users "School>Grade 1".
		if (group.getId() <= 6) {// 顶级机构
			sb.append(group.getName());
		} else {
			sb.append(">" + group.getName());
		}
		List<User> users = group.getList();
		if (users != null && users.size() > 0) {
			for (User item : users) {
				// Skips the signed-in user. The host photo id is set equal to the host user id in
				// getHost(SharedPreferenceUtils).
				if(item.getUserId() != Long.valueOf(getHost().getPhoto().getId()).longValue()){
					fillContactCache(map, list, sb.toString(), item);
				}
			}
		}
		if (!group.isLeaf()) {
			for (ContactGroup groupItem : group.getChilds()) {
				// Each child gets its own copy of the path so siblings don't pile up. Under "A>B",
				// child C yields "A>B>C" and sibling D yields "A>B>D", not "A>B>C>D".
				StringBuilder builder = new StringBuilder(sb.toString());
				fillContactCache(map, list, builder, groupItem);
			}
		}
	}

	/**
	 * 该填充缓存是按分组中的user list来搜索的
	 */
	private void fillContactCache(Map<Long, ContactItem> map,
			List<ContactItem> list, String groupName, User user) {
		// A user found in two groups overwrites the map entry, so the later group name wins, while
		// the list gains one entry for each occurrence.
		ContactItem contactItem = new ContactItem(user,
				SettingManager.getBaseUrl(), groupName);
		groupContactItemmap.put(user.getUserId(), contactItem);
		groupContactItemlist.add(contactItem);
	}

	public void initGroupMembers(List<Members> members) {
		// Rebuilt from scratch on each call. Members whose name equals the creator or ordinary
		// role label are left out.
		contactItems = new ArrayList<ContactItem>();
		for (Members member : members) {
			//创建者和普通人员在显示时需要过滤掉
			if(!member.getName().equals(getString(R.string.role_creater)) && !member.getName().equals(getString(R.string.role_ordinary))) {
				contactItems.add(new ContactItem(member));
			}
		}
	}

	public ArrayList<ContactItem> getGroupMembers() {
		if (contactItems == null) {
			contactItems = new ArrayList<ContactItem>();
		}
		return contactItems;
	}

	/**
	 * Replaces contactItemlist with a new list. It stays empty while groupList is empty, even when
	 * forums exist.
	 */
	public void initContactSearchItems() {

		String baseUrl = NativeUtils.getInstance(this).getMainHost();
		contactItemlist = new ArrayList<ContactItem>();
		if (groupList != null && groupList.size() > 0) {
			List<ContactItem> contactItemList = getGroupContactItemList();
			if(!CollectionUtils.isEmpty(contactItemList)) {
				contactItemlist.addAll(contactItemList);
			}
			if (forumList != null && forumList.size() > 0) {
				ArrayList<ContactItem> tempForumList = new ArrayList<ContactItem>();
				for (ForumDTO forum : forumList) {
					String forumId = String.valueOf(forum.getId());
					boolean isExist = true;
					// isExist stays true only when no item already in the list carries this
					// forum's id. Only then is the forum turned into a ContactItem with its member
					// total.
					for (int i = 0; i < contactItemlist.size(); i++) {
						if (contactItemlist.get(i).getForumId() != null
								&& contactItemlist.get(i).getForumId()
										.equals(forumId)) {
							isExist = false;
						}
					}
					if (isExist) {
						ContactItem item = new ContactItem(forum.toUser(),
								baseUrl, null);
						item.setTotal(forum.getTotal());
						tempForumList.add(item);
					}
				}
				contactItemlist.addAll(tempForumList);
			}
		}
	}
	
	public List<ContactItem> getContactItemlist() {
		// A null or empty list is taken as not built yet and rebuilt.
		if(CollectionUtils.isEmpty(contactItemlist)) {
			initContactSearchItems();
		}
		return contactItemlist;
	}

	// 不清空 phraseList
	private void clearAllGroupList() {
		if (forumList != null) {
			forumList.clear();
		}
		if (groupList != null) {
			groupList.clear();
		}
		if (groupContactItemlist != null) {
			groupContactItemlist.clear();
		}
		if (groupContactItemmap != null) {
			groupContactItemmap.clear();
		}
	}


	public List<ContactItem> getGroupContactItemList() {
		// Rebuilds when the list is null or empty, so a genuinely empty organisation is rebuilt on
		// every call.
		if (groupContactItemlist == null || groupContactItemlist != null
				&& groupContactItemlist.size() == 0) {
			initGroupContactItems();
		}
		return groupContactItemlist;
	}

	public List<ContactItem> getContactSearchItemList() {
		if (this.contactItemlist == null || this.contactItemlist != null
				&& this.contactItemlist.size() == 0) {
			initContactSearchItems();
		}
		return this.contactItemlist;
	}

	/**
	 * Adds the friend to every group named MY_FRIEND that does not already hold it, judged by
	 * User.equals. If none exists, a new MY_FRIEND group is put at the front. The organisation
	 * search cache is not rebuilt here.
	 */
	public void addConversationContact(NewFriend friend) {
		boolean isContainsFriend = false;
		if (groupList == null) {
			groupList = new CopyOnWriteArrayList<ContactGroup>();
		}
		User user = new User(friend);
		if (groupList.size() > 0) {
			for (ContactGroup group : groupList) {
				if (ConversionContact.MY_FRIEND.equals(group.getName())) {

					if (!group.getList().contains(user)) {
						group.getList().add(user);
					}
					isContainsFriend = true;
				}
			}
		}

		if (groupList.size() == 0 || !isContainsFriend) {
			List<User> listUser = new ArrayList<User>();
			listUser.add(new User(friend));
			groupList.add(0, new ContactGroup(ConversionContact.MY_FRIEND,
					listUser));
		}
	}

	public void addContackItem(ContactItem contactItem) {
		// The first item stored for an id wins. Later items with the same id are ignored.
		if (this.contactItemMap != null
				&& this.contactItemMap.get(contactItem.getId()) == null) {
			this.contactItemMap.put(contactItem.getId(), contactItem);
		}
	}

	/**
	 * 根据类型获取联系人：1 好友，2 群组，3 微聊
	 * 
	 * @param contactType
	 * @return 该类型的联系人列表
	 */
	public List<ContactItem> getAllContactItems(int contactType) {
		// Returns a new list each call. The order follows HashMap iteration, not insertion, and an
		// unknown type gives an empty list.
		List<ContactItem> contactItems = new ArrayList<ContactItem>();

		switch (contactType) {
		case 1:
			// 好友
			if (frendItemMap != null && frendItemMap.size() > 0)
				for (String key : frendItemMap.keySet()) {
					contactItems.add(frendItemMap.get(key));
				}
			break;
		case 2:
			// 群组
			if (clazzItemMap != null && clazzItemMap.size() > 0)
				for (String key : clazzItemMap.keySet()) {
					contactItems.add(clazzItemMap.get(key));
				}
			break;
		case 3:
			if (contactItemMap != null && contactItemMap.size() > 0) {
				for (String key : contactItemMap.keySet()) {
					contactItems.add(contactItemMap.get(key));
				}
			}
			break;
		default:
			break;
		}
		return contactItems;
	}

	public void addTweetItem(TweetItem tweetItem) {
		// Duplicates are judged by TweetItem.equals, so an equal item already cached is left in
		// place.
		if (!tweetItems.contains(tweetItem)) {
			tweetItems.add(tweetItem);
		}
	}

	public void addTweetItemToFirst(TweetItem tweetItem) {
		if (!tweetItems.contains(tweetItem)) {
			tweetItems.add(0, tweetItem);
		}
	}

	public List<TweetItem> getTweetItems() {
		if (tweetItems == null) {
			tweetItems = new ArrayList<TweetItem>(0);
		}
		return tweetItems;
	}

	public boolean refreshDeletedCache(TweetItem itme) {
		// Returns false without touching the list when the item is absent.
		return getTweetItems().size() > 0 && getTweetItems().contains(itme) ? getTweetItems()
				.remove(itme) : false;
	}

	public List<TagItem> getGradeList() {
		return gradeList;
	}

	public List<TagItem> getSubjectList() {
		return subjectList;
	}

	public void addSubjectToList(TagItem subject) {
		subjectList.add(subject);
	}

	/**
	 * 微聊
	 */
	private HashMap<String, ContactItem> contactItemMap = new HashMap<String, ContactItem>();
	/**
	 * 群组
	 */
	private HashMap<String, ContactItem> clazzItemMap = new HashMap<String, ContactItem>();
	/**
	 * 好友
	 */
	private HashMap<String, ContactItem> frendItemMap = new HashMap<String, ContactItem>();

	/**
	 * 班级圈
	 */
	private List<TweetItem> tweetItems = new ArrayList<TweetItem>();;

	private List<TagItem> gradeList = new ArrayList<TagItem>();
	private List<TagItem> subjectList = new ArrayList<TagItem>();

	/**
	 * A copy-on-write list, so loops over groups see a stable snapshot even if groups are added
	 * meanwhile.
	 */
	private CopyOnWriteArrayList<ContactGroup> groupList = new CopyOnWriteArrayList<ContactGroup>();
	
	private  List<PhraseModel> phraseList = new ArrayList<PhraseModel>();
	private List<ForumDTO> forumList;
	private ArrayList<ContactItem> contactItems;//群组成员列表
	private ArrayList<ContactItem> groupClassNoticelist = new ArrayList<ContactItem>();//班级讨论班接口返回的成员列表
	/**
	 * 用于搜索的联系人集合(群组)
	 */
	private List<ContactItem> contactItemlist;

	/**
	 * 用于搜索的联系人集合(系统通讯录)
	 * */
	private Map<Long, ContactItem> groupContactItemmap;
	private List<ContactItem> groupContactItemlist;

	private TweetItem currTweetItem;
	/**
	 * 获取唤醒锁，让手机永远不进入休眠状态
	 */
	private PowerManager.WakeLock mWakeLock = null;

	private RemoteManager remoteManager;
	private MessageManager<XmppMsg> messageManager;
	private UploadTweetManager mUploadManager;

	private CacheUtils cacheUtils;

	private List<AudioPlayActionListener> audioListenners = new ArrayList<AudioPlayActionListener>(
			0);

	private Bitmap tempBm;
	/**
	 * # 线程池 #
	 */
	private ExecutorProxy executor;
	
	/**
	 * 微课录制后图片上传结果
	 */
	public TweetItem tempTweetItem;
	/**
	 * 微课录制后图片是否上传成功
	 */
	private boolean isAddHWSuccess = false;

	private boolean updateTime;

	private SettingManager settingManager;
	
	private SparseArray<View> mViews;
	/**
	 * 更新集合
	 */
	private Map<String, UpdateData> updateDataMaps = new HashMap<String, UpdateData>();
	/**
	 * 播放器回调监听集合
	 */
	private List<MediaplayerListener<TweetItem>> mPlayerListeners = new ArrayList<MediaplayerListener<TweetItem>>();
	/**
	 * 文章猜想里存储的数据集合
	 */
	private ArrayList<Cloze> listblank = new ArrayList<Cloze>();
	private ArrayList<MatchHelper> listmatch = new ArrayList<MatchHelper>();
	public String language;
	private OnSendMessageListener mSendMsgListener;
	/**
	 * App UA 信息
	 */
	private String userAgent;
	
	/**
	 * volatile and created lazily inside the synchronized getPraiseIdMap.
	 */
	private volatile HashMap<String, ThreadStatus> praiseIdMap;
	private OnPubNoticeListener pubListener;
	/**
	 * 当前公告
	 */
	private List<TweetItem> noticeItems;
	
	/**
	 * 微专辑习题信息 
	 */
	private List<ExamCourseDTO> examItems;

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Levels are matched exactly. Background drops only the image memory cache, complete drops
		// the contact and search caches, and every other level does nothing.
		switch (level) {
			case TRIM_MEMORY_BACKGROUND:
				ImageLoader.getInstance().clearMemoryCache();
				break;
			case TRIM_MEMORY_COMPLETE:
            	clearAllGroupList();
            	clearAllContactItems();
            	if(contactItemlist!=null){
            		contactItemlist.clear();
            	}
				break;
			default:
				break;
		}
	}

	public ArrayList<Cloze> getListblank() {
		return listblank;
	}

	public ArrayList<MatchHelper> getListmatcher() {
		return listmatch;
	}

	public boolean isNoticeVersion() {
		// Always false for teachers. Otherwise it is true only when the stored "fleaf_version" is
		// "notice".
		if(getHost().isTeacher())return false;
		return "notice".equals(sharedPreferenceUtils
                .getString("fleaf_version"));
	}

	public boolean hasPersonReply() {
		// True for teachers, or when the apps string lacks "personReply". This is a substring
		// test, so any longer app name containing that text also counts as present.
		return getHost().isTeacher() || !getApps().contains("personReply") ? true
				: false;
	}

	public boolean hasGroupReply() {
		// Always false for teachers. Others get true only when "groupReply" does not occur in the
		// apps string.
		return getHost().isTeacher() ? false
				: !getApps().contains("groupReply");
	}
	
	public int getEssayDefaultPerm() {
		// -1 means no permission was stored.
		return sharedPreferenceUtils.getInt("key_perm", -1);
	}

	public boolean isAuthTeacherAccount() {
		return settingManager.isAuthTeacherAccount();
	}

	public boolean isAdminAccount(String role) {
		return settingManager.isAdminAccount(role);
	}

	/**
	 * Stores "def" and uses the device locale when isDef is set, when the locale is null, or when
	 * the language is neither English nor Chinese. Otherwise it stores the language code. For
	 * example, French gives "def" and the device default.
	 */
	public void UpdateResConfiguration(Locale locale, boolean isDef) {
		if (isDef) {
			sharedPreferenceUtils.put("key_setting_language",
					"def");
			language = "def";
			setResConfiguration(Locale.getDefault());
			return;
		}
		if (locale == null) {
			sharedPreferenceUtils.put("key_setting_language",
					"def");
			language = "def";
			setResConfiguration(Locale.getDefault());
			return;
		}
		if (Locale.ENGLISH.getLanguage().equals(locale.getLanguage())) {
			language = locale.getLanguage();
			sharedPreferenceUtils.put("key_setting_language",
					locale.getLanguage());
			setResConfiguration(locale);
			return;
		}
		if (Locale.CHINESE.getLanguage().equals(locale.getLanguage())) {
			language = locale.getLanguage();
			sharedPreferenceUtils.put("key_setting_language",
					locale.getLanguage());
			setResConfiguration(locale);
			return;
		} else {
			sharedPreferenceUtils.put("key_setting_language",
					"def");
			language = "def";
			setResConfiguration(Locale.getDefault());
		}
	}

	private void setResConfiguration(Locale locale) {
		LogUtils.e(locale.getLanguage());
		Configuration config = getResources().getConfiguration();
		config.locale = locale;
		// Any language other than English or Chinese is forced to English. A device set to
		// Japanese with "def" stored therefore shows English resources.
		if (!Locale.ENGLISH.getLanguage().equals(locale.getLanguage())
				&& !Locale.CHINESE.getLanguage().equals(locale.getLanguage())) {
			config.locale = Locale.ENGLISH;
		}
		DisplayMetrics dm = getResources().getDisplayMetrics();
		getResources().updateConfiguration(config, dm);
	}

	private void initResConfig() {
		// Any stored value other than zh or en is treated like "def". This runs during onCreate,
		// before any activity starts.
		String string = sharedPreferenceUtils.getString(
				"key_setting_language", "def");
		if (string.equals("def")) {
			UpdateResConfiguration(Locale.getDefault(), true);
		} else if (string.equals(Locale.CHINESE.getLanguage())) {
			UpdateResConfiguration(Locale.CHINESE, false);
		} else if (string.equals(Locale.ENGLISH.getLanguage())) {
			UpdateResConfiguration(Locale.ENGLISH, false);
		} else {
			UpdateResConfiguration(Locale.getDefault(), true);
		}
	}

	public TweetItem getTempTweetItem() {
		return tempTweetItem;
	}

	public void setTempTweetItem(TweetItem tempTweetItem) {
		this.tempTweetItem = tempTweetItem;
	}

	public boolean isAddHWSuccess() {
		return isAddHWSuccess;
	}

	public void setAddHWSuccess(boolean isAddHWSuccess) {
		this.isAddHWSuccess = isAddHWSuccess;
	}

	public Map<String, UpdateData> getUpdataMaps() {
		return updateDataMaps;
	}

	public IntentMediaPlayer getOpenMediaPlayer() {
		// Created once. Its constructor is private, so only this getter makes it.
		if(mIntentPlayer == null)
			mIntentPlayer = new IntentMediaPlayer();
		return mIntentPlayer;
	}
	public List<MediaplayerListener<TweetItem>> getBindPlayerListener(){
		return mPlayerListeners;
	}
	/**
	 * 绑定播放器回调监听资源
	 * @param mediaplayerListener
	 */
	public void bindPlayerListener(MediaplayerListener<TweetItem> mediaplayerListener) {
		getOpenMediaPlayer().registMediaListener(mediaplayerListener);
	}
	/**
	 * 解除播放器回调监听资源
	 * @param mediaplayerListener
	 */
	public void unbindPlayerListener(MediaplayerListener<TweetItem> mediaplayerListener) {
		getOpenMediaPlayer().unregistMediaListener(mediaplayerListener);
	}
	
	private TweetItem mTweetItem;
	private FleafMediaPlayer<TweetItem> mMediaPlayer;
	/**
	 * Until a concrete player is set, the proxy's play starts PlayerService, and stop, pause,
	 * forward and rewind do nothing.
	 */
	public void setConcreteMediaPlayer(FleafMediaPlayer<TweetItem> mediaPlayer) {
		this.mMediaPlayer = mediaPlayer;
	}
	
	public TweetItem getCurrentAudioSource() {
		return mTweetItem;
	}
	
	private IntentMediaPlayer mIntentPlayer;
	/**
	 * An inner class, so it shares mMediaPlayer, mTweetItem and mPlayerListeners with AppContext
	 * and calls through to the current player at the moment of each call.
	 */
	public class IntentMediaPlayer implements FleafMediaPlayer<TweetItem>{

		private IntentMediaPlayer() {
		}

		@Override
		public void play() {
			if(mMediaPlayer != null)
				mMediaPlayer.play();
			else
				startAction("play");
		}

		@Override
		public boolean isPlaying() {
			// Reports false when no concrete player is set.
			return mMediaPlayer == null ? false : mMediaPlayer.isPlaying();
		}

		@Override
		public void stop() {
			if(mMediaPlayer != null)
				mMediaPlayer.stop();
		}

		@Override
		public void pause() {
			if(mMediaPlayer != null)
				mMediaPlayer.pause();
		}

		@Override
		public void next() {
			
		}

		@Override
		public void prev() {
			
		}

		@Override
		public void setListener(MediaplayerListener<TweetItem> mediaplayerListener) {
			
		}

		@Override
		public void forward(int time) {
			if(mMediaPlayer != null)
				mMediaPlayer.forward(time);
		}

		@Override
		public void rewind(int time) {
			if(mMediaPlayer != null)
				mMediaPlayer.rewind(time);
		}

		@Override
		public void bindAudioSource(TweetItem item) {
			// The item is recorded even without a concrete player, so getCurrentAudioSource still
			// reports it.
			mTweetItem = item;
			if(mMediaPlayer != null)
				mMediaPlayer.bindAudioSource(item);
		}

		@Override
		public TweetItem getBindedAudioSource() {
			return mTweetItem;
		}
		
		public void registMediaListener(MediaplayerListener<TweetItem> mediaplayerListener) {
			// A listener is added only once, judged by equals.
			if(!mPlayerListeners.contains(mediaplayerListener))
				mPlayerListeners.add(mediaplayerListener);
		}
		
		public void unregistMediaListener(MediaplayerListener<TweetItem> mediaplayerListener) {
			if(mPlayerListeners.contains(mediaplayerListener))
				mPlayerListeners.remove(mediaplayerListener);
		}
		
		private void startAction(String action) {
			// An explicit intent to PlayerService carrying the action string, such as "play".
			Intent intent = new Intent(AppContext.this, PlayerService.class);
			intent.setAction(action);
			startService(intent);
		}
		
	}
	
	public String getUserAgent() {
		// Built once. The Android version slot also carries the package name, versionName and
		// versionCode: release "4.4", package "p", version "1.2", code 7 give "4.4/p1.21.2"… that
		// is, "4.4/p1.2_7". If the package lookup fails, the field stays empty and is retried on
		// the next call.
		if(StringUtils.isEmpty(userAgent)) {
			String formatStr = "Mozilla/5.0 (Linux; U; Android %s; zh-cn; %s Build/%s) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
			try {
				PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
				userAgent = String.format(formatStr, Build.VERSION.RELEASE+"/"+info.packageName+info.versionName+"_"+info.versionCode, Build.MODEL, Build.ID);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return userAgent;
	}
	
	/**
	 * synchronized so that concurrent first calls don't each create a separate map.
	 */
	public synchronized HashMap<String, ThreadStatus> getPraiseIdMap() {
		if(praiseIdMap == null) 
			praiseIdMap = new HashMap<String, ThreadStatus>();
		return praiseIdMap;
	}

	public void setOnSendMessageListener(OnSendMessageListener listener) {
		this.mSendMsgListener = listener;
	}
	
	public void notiySend(Map<String, Object> datas) {
		// Does nothing when no listener is registered.
		if(mSendMsgListener != null)
			this.mSendMsgListener.onSend(datas);
	}
	/**
	 * 丢弃所有表
	 * @param dbUtil
	 * @throws DbException
	 */
	public void dropAllTable(DbUtils dbUtil) throws DbException {
		// Drops the tables in order and then clears the stored account. If any drop throws, the
		// later drops and the account removal are skipped.
		dbUtil.dropTable(Account.class);
		dbUtil.dropTable(Tweet.class);
		dbUtil.dropTable(ClassFileDTO.class);
		dbUtil.dropTable(User.class);
		removeDefaultAccount();
	}
	
	public boolean isCreateForum() {
		boolean isCreateForum = sharedPreferenceUtils.getBoolean("key_createForum", false);
		return isCreateForum;
	}
	
	public boolean isSchoolNotice() {
		return sharedPreferenceUtils.getBoolean("hasSchoolNotice", false);
	}
	
	public boolean isPublishEssay() {
		return sharedPreferenceUtils.getBoolean("key_publishEssay", false);
	}
	
	public boolean isNewStructCourse() {
		return sharedPreferenceUtils.getBoolean("newStructCourse", false);
	}

	public String getUserMobile() {
		return sharedPreferenceUtils.getString("key_mobile");
	}

	public void setUserMobile(String usermobile) {
		sharedPreferenceUtils.put("key_mobile", usermobile);
	}

	public void setUserEmail(String userEmail) {
		sharedPreferenceUtils.put("key_email", userEmail);

	}

	public String getUserEmail() {
		return sharedPreferenceUtils.getString("key_email");

	}

	public void setNoticeSmsUser(String noticeSmsUser) {
		// Stored under "key_is_free", which removeDefaultAccount also clears.
		sharedPreferenceUtils.put("key_is_free", noticeSmsUser);
	}

	public String getNoticeSmsUser() {
		return sharedPreferenceUtils.getString("key_is_free");
	}

	public String getInviteCode() {
		return sharedPreferenceUtils.getString("inviteCode");
	}

	public String getPraiseString(TweetItem item) {
		String likeUserString = "";
		int i = 0;
		// Joins at most five liker names, each prefixed with a full-width comma, and appends the
		// think_praise text after the fifth. substring(1) strips the leading comma: likers A and B
		// give "，A，B", then "A，B". With no likers the string is empty, so substring(1) throws.
		for (LikeUser user : item.getLikeUsers()) {
			likeUserString = likeUserString + "，" + user.getName();
			if (++i == 5) {
				likeUserString = likeUserString
						+ getString(R.string.think_praise);
				break;
			}
		}
		likeUserString = likeUserString.substring(1);
		return likeUserString;
	}
	
	public void setOnPubNoticeListener(OnPubNoticeListener listener) {
		this.pubListener = listener;
	}
	
	public void noticePub() {
		// When no listener is registered, sets bit 0 of the refresh tag so the publish can be
		// noticed later. A tag of 2 becomes 3.
		if(pubListener != null) 
			pubListener.onPub();
		else 
			settingManager.setRefreshTag(settingManager.getRefreshTag() | 1);
	}
	
	public void stopPlayOtherVoice() {
		
	}

	/**
	 * Builds a new contact on every call and never returns null. Nonzero director and ecampus ints
	 * map to true. The photo id is the user id, and its URL comes from the host of the registered
	 * "httpUtils" bean.
	 */
	public ContactItem getHost(SharedPreferenceUtils helper) {
		ContactItem user = new ContactItem();
		user.setId(helper.getString("key_user_id"));
		user.setName(helper.getString("key_name"));
		user.setUserName(helper.getString("key_username"));
		user.setType(helper.getInt("key_role"));
		user.setDirector(helper.getInt("key_user_director", 0) == 0 ? false
				: true);
		user.setSchoolId(helper.getString("key_user_school_id"));
		user.setStatus(helper.getString("key_user_status"));
		user.setEcampus(helper.getInt("key_user_ecampus", 0) == 0 ? false
				: true);
		user.setClassId(helper.getString("key_class_id"));
		user.setApps(helper.getString("key_apps"));

		FoxBitmap photo = new FoxBitmap();
		photo.setId(user.getId());
		HttpUtils httpUtils = (HttpUtils) BeanFactoryProxy.getBean("httpUtils");
		String url = Constants.buildAvatarUrl(
				httpUtils.getHost(), user.getId());
		photo.setUrl(url);
		user.setPhoto(photo);

		return user;
	}

	public void setDefaultAccount(SharedPreferenceUtils helper, Account account) {

		// Writes the keys getHost reads. Password, server username and server time are stored too
		// but not read back by getHost.
		helper.put("key_user_id", account.getUserId());
		helper.put("key_username", account.getUsername());
		helper.put("key_name", account.getName());
		helper.put("key_password", account.getPassword());
		helper.put("key_role", account.getRole());
		helper.put("key_user_director", account.getDirector());
		helper.put("key_user_school_id",
				account.getSchoolId());
		helper.put("key_user_status", account.getStatus());
		helper.put("key_user_ecampus", account.getEcampus());
		helper.put("key_class_id", account.getClassId());
		helper.put("key_apps", account.getApps());
		helper.put("key_server_username", account.getServerUsername());
		helper.put("key_server_time", 
				account.getCurrDate());
	}

	public void removeDefaultAccount() {
		sharedPreferenceUtils.remove("key_user_id",
				"key_username", "key_password",
				"key_role", "key_is_free",
				"key_user_photo",
				"key_user_director",
				"key_user_school_id",
				"key_user_status",
				"key_user_ecampus", "key_class_id",
				"key_apps", "key_mobile",
				"key_email",
				"key_school_name", "i_s_r",
				"r_uid", "key_server_username",
				"key_server_time");
	}

	public String getDevicesInfo() {
		return Build.MODEL;
	}

	public void clearAllCaches(CacheUtils utils) {

		if (utils != null) {
			// 清除缓存
			File file = getCacheDir();
			Date date = new Date();
			long time = date.getTime();
			int result = utils.clearCacheFolder(file, time);
			LogUtils.d("删除了" + result + "个文件。");
		}
	}

	public void startMessageService() {
		Intent intent = new Intent(this, XmppChatService.class);
		startService(intent);
	}

	public void stopMessageService() {
		Intent intent = new Intent(this, XmppChatService.class);
		stopService(intent);
	}

	/**
	 * 获取要获得的积分数 0 为默认值
	 * */
	public String creditGet() {
		return sharedPreferenceUtils.getString("key_creditGet", "0");
	}

	/**
	 * 获取当前等级
	 * */
	public String creditLevel() {
		return sharedPreferenceUtils.getString("key_creditLevel","0");
	}

	/**
	 * 获取要获得的积分数
	 * */
	public String creditLast() {
		return sharedPreferenceUtils.getString("key_creditLast", "0");
	}

	public void startAudioService(int op, TweetItem item) {
		// Starts AudioService only for items with a voice, passing the operation, item id and
		// voice URI as extras.
		if (item != null && item.getVoice() != null) {
			Intent intent = new Intent(this, AudioService.class);
			Bundle bundle = new Bundle();

			bundle.putInt("key_audios_op", op);
			bundle.putString("key_audios_item_id", item.getId());
			bundle.putString("key_audios_path", item.getVoice()
					.getUri());

			intent.putExtras(bundle);
			startService(intent);
		}
	}

	public void stopAudioService() {
		Intent intent = new Intent(this, AudioService.class);
		stopService(intent);
	}

	/**
	 * 判断service是否还在运行
	 * 
	 * @param serviceName
	 * class name
	 * @return
	 */
	public boolean isServiceRunning(String serviceName) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Looks at no more than 30 running services and compares their full class names with
		// serviceName.
		List<ActivityManager.RunningServiceInfo> servicesList = activityManager
				.getRunningServices(30);
		if (servicesList.size() > 0) {
			Iterator<ActivityManager.RunningServiceInfo> iterator = servicesList
					.iterator();
			while (iterator.hasNext()) {
				ActivityManager.RunningServiceInfo serviceInfo = iterator.next();
				if (serviceInfo.service.getClassName().equals(serviceName)) {
					isRunning = true;
					break;
				}
			}
		}
		return isRunning;
	}

	/**
	 * 取消消息的通知状态
	 * 
	 * @param notify_id_msg
	 */
	public void dismissMsgState(int notify_id_msg) {
		getNotificationManager().cancel(notify_id_msg);
	}

	public NotificationManager getNotificationManager() {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		return notificationManager;
	}

	/**
	 * 验证用户是否已经登录
	 */
	public boolean isLogin() {
		// getHost(SharedPreferenceUtils) never returns null, so the result depends only on whether
		// a user id is stored.
		ContactItem user = getHost(sharedPreferenceUtils);
		return user != null && user.getId() != null;
	}

	/**
	 * 清除所有缓存数据
	 */
	public synchronized void clearAllContextData() {
		// The user id is removed first, then every other cache is cleared.
		getSharedPreferenceUtils().remove("key_user_id");
		clearAllContextDataWithoutUserID();
		phraseList.clear();
	}

	public synchronized void clearAllContextDataWithoutUserID() {
		contactItemMap.clear();
		frendItemMap.clear();
		clazzItemMap.clear();
		groupList.clear();
		// host is reset, so getContactCacheName rebuilds it from preferences. The id in those
		// cache names is whatever the preferences hold at that moment, which in
		// clearAllContextData is after key_user_id was removed.
		host = null;
		getCacheUtils().deleteCache("friend_" + getContactCacheName());
		getCacheUtils().deleteCache("clazz_" + getContactCacheName());
		getNotificationManager().cancelAll();
		clearAllGroupList();
		phraseList.clear();
	}

	public void Exit() {
		// Ends the whole process with status 0.
		System.exit(0);
	}

	public String getTweetCacheName() {
		// File names include the host id so that each account keeps its own caches.
		return "cache_tweet_" + getHost().getId() + ".data";
	}

	public String getContactCacheName() {
		return "cache_contact_" + getHost().getId() + ".data";
	}

	public String getAtMeTweetCacheName() {
		return "cache_tweet_at_me_" + getHost().getId() + ".data";
	}

	public String getCommentTweetCacheName() {
		return "cache_tweet_comment_" + getHost().getId() + ".data";
	}

	public String getPraiseTweetCacheName() {
		return "cache_tweet_praise_" + getHost().getId() + ".data";
	}

	public String getNotificationTweetCacheName() {
		return "cache_tweet_notification_" + getHost().getId() + ".data";
	}

	public String getPrivacySettingCacheName() {
		return "cache_settings_privacy_" + getHost().getId() + ".data";
	}

	public CacheUtils getCacheUtils() {
		if (cacheUtils == null) {
			cacheUtils = new CacheUtils();
		}
		return cacheUtils;
	}

	

	public PowerManager.WakeLock getmWakeLock() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			// Only created here. Acquiring and releasing it is left to the caller.
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
					TAG);
		}
		return mWakeLock;
	}

	public synchronized void flushTweetCache() {
		flushTweetCache(-1);
	}

	/**
	 * A positive count saves the first min(count, size) tweets: 20 with 8 cached saves 8. Zero or
	 * negative saves all of them. It writes through the cacheUtils field, so onCreate must have
	 * run.
	 */
	public synchronized void flushTweetCache(int flushCount) {
		List<TweetItem> tweetItems;
		if (flushCount > 0) {
			int size = flushCount;
			if (flushCount > getTweetItems().size()) {
				size = getTweetItems().size();
			}
			List<TweetItem> temps = new ArrayList<TweetItem>();

			List<TweetItem> tmps = getTweetItems();

			for (int i = 0; i < size; i++) {

				temps.add(tmps.get(i));
			}

			tweetItems = temps;
		} else {
			tweetItems = getTweetItems();
		}
		TweetList tweetListModel = new TweetList(tweetItems);
		cacheUtils.saveObject(tweetListModel, getTweetCacheName());
	}

	public String getCameraAction() {
		return cameraAction;
	}

	public void setCameraAction(String cameraAction) {
		this.cameraAction = cameraAction;
	}

	private String cameraAction;

	public List<AudioPlayActionListener> getAudioListenners() {

		if (audioListenners == null) {
			audioListenners = new ArrayList<AudioPlayActionListener>(0);
		}
		return audioListenners;
	}

	public void addAudioListenner(AudioPlayActionListener audioListenner) {
		if (audioListenners == null) {
			audioListenners = new ArrayList<AudioPlayActionListener>(0);
		}
		if (!audioListenners.contains(audioListenner)) {
			audioListenners.add(audioListenner);
		}

	}

	public void audioListenerExecute(int op, String id, String path) {
		// Calls every registered listener in registration order.
		for (AudioPlayActionListener listener : getAudioListenners()) {
			listener.onPlayActionListenner(op, id, path);
		}
	}

	public boolean changeTweetItemMediaState(String path, String id,
			MediaState ms) {
		// Locks on the class. Only the first tweet whose voice URI equals path and whose id equals
		// id gets the new state, and the method reports whether one was found.
		synchronized (AppContext.class) {
			boolean flag = false;
			for (TweetItem item : getTweetItems()) {
				if ((item.getVoice() != null)
						&& !StringUtils.isEmpty(item.getVoice()
								.getUri())
						&& item.getVoice().getUri().equals(path)) {
					if (!StringUtils.isEmpty(item.getId())
							&& item.getId().equals(id)) {
						item.setVoiceState(ms);
						flag = true;
						break;
					}

				}
			}
			return flag;
		}

	}

	public TweetItem findTweetItemByPath(String path) {
		TweetItem mediaItem = null;

		// Returns the first tweet whose voice URI equals path, or null.
		for (TweetItem item : getTweetItems()) {
			if (item.getVoice() != null
					&& !StringUtils.isEmpty(item.getVoice()
							.getUri())
					&& item.getVoice().getUri().equals(path)) {
				mediaItem = item;
				break;
			}
		}

		return mediaItem;
	}

	public int findTweetItemIndexByPath(String path) {

		int i = 0;
		int position = -1;

		// i advances for every tweet, including those without a voice, so the result is a position
		// in getTweetItems. It is -1 when there is no match.
		for (TweetItem item : getTweetItems()) {
			if (item.getVoice() != null
					&& !StringUtils.isEmpty(item.getVoice()
							.getUri())
					&& item.getVoice().getUri().equals(path)) {
				position = i;
				break;
			}
			i++;
		}

		return position;
	}

	public TweetItem getCurrTweetComment() {

		return currTweetItem;
	}

	public void setCurrTweetComment(TweetItem currTweetComment) {
		this.currTweetItem = currTweetComment;
	}

	public int getUploadWeikeState() {
		return uploadWeikeState;
	}

	public void setUploadWeikeState(int uploadWeikeState) {
		this.uploadWeikeState = uploadWeikeState;
	}

	public Bitmap getTempBm() {
		return tempBm;
	}

	public void setTempBm(Bitmap tempBm) {
		this.tempBm = tempBm;
	}

	 /**
	 * 微专辑习题信息
	 * @param examItems
	 */
	 public void setExamItems(List<ExamCourseDTO> examItems) {
	 this.examItems = examItems;
	 }
	 
	 public List<ExamCourseDTO> getExamItems() {
		return examItems;
	}
	 /**
	 * 当前公告
	 * @param noticeItems
	 */
	 public void setNoticeItems(List<TweetItem> noticeItems) {
	 this.noticeItems = noticeItems;
	 }
	 
	 public List<TweetItem> getNoticeItems() {
		return noticeItems;
	}
		
		public int getAppVersion() {
			// Returns 1 when the package lookup fails.
			int versionCode = 1;
			try {
				PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
				versionCode = info.versionCode;
			} catch (PackageManager.NameNotFoundException e) {}
			return versionCode;
		}

		public SparseArray<View> getExamViews() {
			// Created on first use and reused afterwards.
			if(mViews == null)
				mViews = new SparseArray<View>();
			return mViews;
		}
}
