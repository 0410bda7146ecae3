/*
 * Process-wide holder for the signed-in user's local context. It rebuilds the current user from
 * the "account_settings" preferences, loads that user's notification settings from the local
 * database (all switched on when none are stored), builds the XMPP account id, and wipes stored
 * account data on request. The preferences, notification manager, service builder and database
 * handle are each created on first use and then cached. getHost rereads preferences on every call,
 * so getNativeSettings and getXmppAccountId always use the id currently stored.
 */
package cn.com.belterix.clover.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import cn.com.belterix.clover.common.MessageCache;
import cn.com.belterix.clover.entity.ServiceBuilder;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.model.NativeSetting;
import cn.com.belterix.clover.service.xmpp.XmppChatService;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;

import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbManager;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.util.LogUtils;
import com.media.FoxBitmap;
import com.tools.SharedPreferenceUtils;
import com.melvirix.R;

public class NativeUtils {

	/**
	 * The single shared instance; the context passed to the first getInstance call is kept for the
	 * life of the process, and contexts passed later are ignored.
	 */
	private static NativeUtils nativeUtils;
	private Context context;
	private DbUtils db;
	private SharedPreferenceUtils sharedPreferenceUtils;
	private NativeSetting nativeSetting;
	private ServiceBuilder serviceBuilder;
	
	private String mainHost;
	private String conversationTitle;
	private NotificationManager notificationManager;

	/**
	 * A group id wins over a sender id, so a group message is cached under its group even when
	 * fromUserId is also set; both empty throws.
	 */
	public void addMsgCache(String fromUserId, String groupId) {
		if (TextUtils.isEmpty(fromUserId) && TextUtils.isEmpty(groupId))
			throw new IllegalArgumentException(
					"fId,groupId the two parameters can not be all empty!");
		if (!TextUtils.isEmpty(groupId))
			MessageCache.getInstance().addCache(groupId);
		else
			MessageCache.getInstance().addCache(fromUserId);
	}
	
	public void clearMsgCache(){
		MessageCache.getInstance().addCache("");
	}

	private NativeUtils(Context context){
		this.context = context;
	}
	
	public static NativeUtils getInstance(Context context) {
		// A null context falls back to the chat service instance, which only matters when the
		// instance has not been created yet.
		if(context == null)
			context = XmppChatService.getInstance();
		if (nativeUtils == null)
			nativeUtils = new NativeUtils(context);
		return nativeUtils;
	}
	
	public NotificationManager getNotificationManager() {
		// Stays null when there is no context to ask for the system service.
		if(notificationManager == null && context != null)
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		return notificationManager;
	}
	
	public ContactItem getHost() {
		// A new object is built from preferences on every call; flags stored as ints count as true
		// when nonzero and as false when missing (default 0).
		ContactItem host = new ContactItem();
		host.setId(getSharedPreferenceUtils().getString("key_user_id"));
		host.setName(getSharedPreferenceUtils().getString("key_name"));
		host.setUserName(getSharedPreferenceUtils().getString("key_username"));
		host.setType(getSharedPreferenceUtils().getInt("key_role"));
		host.setDirector(0 != getSharedPreferenceUtils().getInt("key_user_director", 0));
		host.setSchoolId(getSharedPreferenceUtils().getString("key_user_school_id"));
		host.setStatus(getSharedPreferenceUtils().getString("key_user_status"));
		host.setEcampus(0 != getSharedPreferenceUtils().getInt("key_user_ecampus", 0));
		host.setClassId(getSharedPreferenceUtils().getString("key_class_id"));
		host.setApps(getSharedPreferenceUtils().getString("key_apps"));
		
		// The photo carries only the user id.
		FoxBitmap fb = new FoxBitmap();
		fb.setId(host.getId());
		host.setPhoto(fb);
		
		return host;
	}

	public SharedPreferenceUtils getSharedPreferenceUtils() {
		if (sharedPreferenceUtils == null)
			sharedPreferenceUtils = SharedPreferenceUtils.getInstances(
					"account_settings", context);
		return sharedPreferenceUtils;
	}

	public NativeSetting getNativeSettings() {
		// Only a value given to setNativeSetting short-circuits here; otherwise the row is looked
		// up again on every call.
		if (nativeSetting != null)
			return nativeSetting;
		// Opened lazily and shared with clearAccountManagerInfos.
		if (db == null)
			db = DbManager.getCloverDbUtils(context);
		NativeSetting setting = null;
		WhereBuilder b = WhereBuilder.b("userId", "=", getHost()
				.getId());
		try {
			setting = db.findFirst(NativeSetting.class, b);
		} catch (DbException e) {
			// A database error is logged and handled like a missing row, so the defaults below are
			// returned.
			LogUtils.e(e.getMessage());
		}

		// Defaults when nothing is stored for this user
		if (setting == null) {
			setting = new NativeSetting();
			setting.setIsSoundRemind(true);
			setting.setIsVibrationRemind(true);
			setting.setHomeWorkNotice(true);
			setting.setIsTweet(true);
			setting.setInfoNotice(true);
			setting.setGroupNotice(true);
			setting.setWeiKeNotice(true);
			setting.setExamNotice(true);
			setting.setAtMeNotice(true);
		}
		return setting;
	}

	public void setNativeSetting(NativeSetting setting) {
		this.nativeSetting = setting;
	}
	
	public ServiceBuilder getServiceBuilder() {
		if (serviceBuilder == null)
			serviceBuilder = new ServiceBuilder(context);
		return serviceBuilder;
	}

	public String getXmppAccountId() {
		String id = getHost().getId();
		String domain = getSharedPreferenceUtils().getString(
				"service_name");
		if (TextUtils.isEmpty(domain))
			domain = "chat.example";
		return new StringBuilder(String.valueOf(id)).append("@").append(domain).toString();
	}

	public XmppDbTool getXmppDbInstance() {
		return XmppDbTool.getInstance(context);
	}
	
	public void clearDefaultUserInfos(){
		// Removes every key getHost reads, plus the password and photo keys.
		getSharedPreferenceUtils().remove("key_user_id", "key_password", "key_role",
				"key_username", "key_name", "key_user_photo",
				"key_user_director", "key_user_school_id", "key_user_status",
				"key_user_ecampus", "key_class_id", "key_apps");
	}
	
	public void clearAccountManagerInfos(){
		if(db == null)
			db = DbManager.getCloverDbUtils(context);
		try {
			// Deletes every row of the table; any failure is logged and swallowed, so callers get
			// no signal.
			String sql = "DELETE FROM tb_account";
			db.getDatabase().execSQL(sql);
		} catch (Exception e) {
			LogUtils.e("delete tb_account error:" + e.getMessage());
			e.printStackTrace();
		}
		
	}

	public String getConversationTitle() {
		// Falls back lazily to a string resource, so setting null brings the default back on the
		// next read.
		if(conversationTitle == null)
			conversationTitle = context.getString(R.string.widget_footer_interaction);
		return conversationTitle;
	}

	public void setConversationTitle(String conversationTitle) {
		this.conversationTitle = conversationTitle;
	}

	public String getMainHost() {
		// Null until setMainHost is called; nothing else in this class assigns it.
		return mainHost;
	}

	public void setMainHost(String mainHost) {
		this.mainHost = mainHost;
	}

}
