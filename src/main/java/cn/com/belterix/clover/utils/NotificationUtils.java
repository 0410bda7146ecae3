package cn.com.belterix.clover.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.api.ClassRoomApiImpl;
import cn.com.belterix.clover.common.MessageCache;
import cn.com.belterix.clover.common.MsgObservable;
import cn.com.belterix.clover.entity.ClassBean;
import cn.com.belterix.clover.entity.CommentExtra;
import cn.com.belterix.clover.entity.PraiseExtra;
import cn.com.belterix.clover.entity.ServiceBuilder;
import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.entity.XmppBean;
import cn.com.belterix.clover.model.NativeSetting;
import cn.com.belterix.clover.model.TweetModel;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.lechat.core.model.XmppMsgController;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tools.BitmapUtils;
import com.tools.SharedPreferenceUtils;
import com.utils.DateUtils;
import com.melvirix.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationUtils {

    private static final AtomicInteger ACTION_SEQ = new AtomicInteger();

	public static void showNotification(Context context,XmppMsg xMsg) {
        NativeUtils nativeUtils = NativeUtils.getInstance(context);
		NativeSetting nativeSetting = nativeUtils.getNativeSettings();
		Intent intent = new Intent(context, Main.class);
        XmppBean xmppBean = xMsg.getXmppBean();
		final XmppDbTool dbTools = nativeUtils.getXmppDbInstance();
        if(xmppBean != null){
            // A sys value below 1 is a chat message; 1 or more is a system event routed by its
            // sysType string.
            if (xmppBean.getSys() < 1) {
                if(isNotify(nativeUtils,xMsg.getFriendid(),xMsg.getGroupId())){
                    intent.putExtra("key_view_type", ViewType.CHAT.toString());
                    if(xMsg.getGroupId() != null){
                        // Group chat notifications are dropped entirely when group notices are
                        // off, and the MESSAGE_RECEIVED broadcast at the end is skipped too.
                        if(!nativeSetting.isGroupNotice()){
                            return;
                        }
                        // Counts the sender's unread messages in this group, so the notification
                        // text can report how many are waiting; a count of 0 posts nothing.
                        int count = dbTools.countUnreadMsgByName(xMsg.getUserName(), xMsg.getGroupId());
                        if(count > 0){
                            setMoodView(xMsg, intent, context, count);
                        }

                    }else{
                        int count = dbTools.countUnreadMsgByName(xMsg.getUserName(), null);
                        if(count > 0){
                            setMoodView(xMsg, intent, context, count);
                        }
                    }
                }
            }
            else if (xmppBean.getSys() >= 1&&xmppBean.getSystemType()!=null) {
                String sysType = xmppBean.getSysType();
                if(nativeSetting.isTweet() && SysType.NEW_FEED.getSysTypeValue().equals(sysType)){
                    intent.putExtra("key_view_type", ViewType.TWEET_PUB_NOTE.toString());
                    showMsgState(0,xmppBean.getMsg(),intent,context); //说说
                }else if(nativeSetting.isTweet() && SysType.NEW_SHARE.getSysTypeValue().equals(sysType)){
                    intent.putExtra("key_view_type", ViewType.TWEET_PUB_NOTE.toString());
                    showMsgState(18,xmppBean.getMsg(),intent,context); //分享
                }else if(SysType.NEW_NOTICE.getSysTypeValue().equals(sysType)){
                    intent.putExtra("Extras", xMsg.getExtras());
                    intent.putExtra("key_view_type", ViewType.TWEET_NOTIFIFATION.toString());
                    showMsgState(5,xmppBean.getMsg(),intent,context); //通知
                }else if (SysType.NOTICE_RECEIPT.getSysTypeValue().equals(sysType)){
                    intent.putExtra("key_view_type", ViewType.TWEET_NOTIFIFATION.toString());
                    showMsgState(33, xmppBean.getMsg(), intent, context);//回执
                } else if (SysType.NEW_PM.getSysTypeValue().equals(sysType)) {
                    intent.putExtra("key_view_type", ViewType.TWEET_NOTIFIFATION.toString());
                    showMsgState(34, xmppBean.getMsg(), intent, context);//通知
                }else if (SysType.GIFT_SEND_OUT.getSysTypeValue().equals(sysType)) {
                    intent.putExtra("key_view_type", ViewType.TWEET_NOTIFIFATION.toString());
                    showMsgState(35, xmppBean.getMsg(), intent, context);//礼物发放
                }else if(SysType.NEW_HOMEWORK.getSysTypeValue().equals(sysType) && nativeSetting.isHomeWorkNotice()){
                    intent.putExtra("key_view_type", ViewType.APP.toString());
                    showMsgState(4,xmppBean.getMsg(),intent,context); //班级作业
                }else if(SysType.NEW_INFOMATION.getSysTypeValue().equals(sysType) && nativeSetting.isInfoNotice()){
                    intent.putExtra("key_view_type", ViewType.APP.toString());
                    showMsgState(13,xmppBean.getMsg(),intent,context); //资讯频道
                }else if(SysType.NEW_PARENT_CHANNEL.getSysTypeValue().equals(sysType) && nativeSetting.isInfoNotice()){
                    intent.putExtra("key_view_type", ViewType.APP.toString());
                    showMsgState(14,xmppBean.getMsg(),intent,context); //家长频道
                }else if(SysType.NEW_TEACHER_CHANEL.getSysTypeValue().equals(sysType) && nativeSetting.isInfoNotice()){
                    intent.putExtra("key_view_type", ViewType.APP.toString());
                    showMsgState(15,xmppBean.getMsg(),intent,context); //教师频道
                }else if(SysType.NEW_EXAM.getSysTypeValue().equals(sysType) && nativeSetting.isExamNotice()){
                    intent.putExtra("key_view_type", ViewType.APP.toString());
                    showMsgState(7, xmppBean.getMsg(), intent, context);//考试
                }else if(SysType.EXAM_REMIND.getSysTypeValue().equals(sysType) && nativeSetting.isExamNotice()){
                    intent.putExtra("key_view_type", ViewType.APP.toString());
                    showMsgState(25, xmppBean.getMsg(), intent, context);//考试提醒
                }else if(SysType.HOMEWORK_REMIND.getSysTypeValue().equals(sysType) && nativeSetting.isHomeWorkNotice()){
                    intent.putExtra("key_view_type", ViewType.APP.toString());
                    showMsgState(26,xmppBean.getMsg(),intent,context); //作业提醒
                }else if(SysType.HOMEWORK_CORRECTED.getSysTypeValue().equals(sysType) && nativeSetting.isHomeWorkNotice()){
                    intent.putExtra("key_view_type", ViewType.APP.toString());
                    // Both HOMEWORK_CORRECTED and APP_MSG below post under id 39, so one replaces
                    // the other.
                    showMsgState(39,xmppBean.getMsg(),intent,context); //作业批改
                }else if(SysType.CLASS_REVIEW.getSysTypeValue().equals(sysType)){
                    // Stores the class id from the extras before the notification, so the class
                    // review screen it opens can find it.
                    saveClassId(nativeUtils,xMsg);
                    intent.putExtra("key_view_type", ViewType.APP.toString());
                    showMsgState(24,xmppBean.getMsg(),intent,context); //班级点评
                }else if(SysType.SCORE_PUBLISH.getSysTypeValue().equals(sysType)){
                    String id;
                    try {
                        JSONObject json = new JSONObject(xMsg.getExtras());
                        // Score reports need an id to open; if the extras are not JSON or have no
                        // "id", no notification and no broadcast are sent.
                        id = json.getString("id");
                    } catch (JSONException e) {
                        return;
                    }
                    intent.putExtra("id",id);
                    intent.putExtra("key_view_type", ViewType.SCHOOL_REPORT.toString());
                    showMsgState(37, xmppBean.getMsg(), intent, context);//成绩发布
                }else if(SysType.NEW_MICRO.getSysTypeValue().equals(sysType) && nativeSetting.isWeiKeNotice()){
                    intent.putExtra("key_view_type", ViewType.DISCOVER.toString());
                    showMsgState(6,xmppBean.getMsg(),intent,context); //微课
                }else if(SysType.NEW_GROUP_NOTICE.getSysTypeValue().equals(sysType) && nativeSetting.isGroupNotice()){
                    intent.putExtra("key_view_type", ViewType.CONVERSATION.toString());
                    showMsgState(10,xmppBean.getMsg(),intent,context); //群公告
                }else if(SysType.NEW_GROUP_ALBUM.getSysTypeValue().equals(sysType) && nativeSetting.isGroupNotice()){
                    intent.putExtra("key_view_type", ViewType.CONVERSATION.toString());
                    showMsgState(11,xmppBean.getMsg(),intent,context); //群相册
                }else if(SysType.NEW_GROUP_FILE.getSysTypeValue().equals(sysType) && nativeSetting.isGroupNotice()){
                    intent.putExtra("key_view_type", ViewType.CONVERSATION.toString());
                    showMsgState(12,xmppBean.getMsg(),intent,context); //群文件
                }else if(SysType.NEW_APPLY.getSysTypeValue().equals(sysType)){
                    intent.putExtra("key_view_type", ViewType.CONVERSATION.toString());
                    showMsgState(16,xmppBean.getMsg(),intent,context); //添加好友申请
                }else if(SysType.APPLY_SUCCESS.getSysTypeValue().equals(sysType)){
                    intent.putExtra("key_view_type", ViewType.CONVERSATION.toString());
                    showMsgState(22, xmppBean.getMsg(), intent, context);//申请好友成功
                }else if(SysType.APPLY_FAIL.getSysTypeValue().equals(sysType)){
                    intent.putExtra("key_view_type", ViewType.CONVERSATION.toString());
                    showMsgState(23,xmppBean.getMsg(),intent,context); //申请好友失败
                }else if(SysType.LETTER.getSysTypeValue().equals(sysType)){
                	intent.putExtra("key_view_type", ViewType.LETTER.toString());
                	showMsgState(38,xmppBean.getMsg(),intent,context);
                }else if(SysType.APP_MSG.getSysTypeValue().equals(sysType)){
                    intent.putExtra("key_view_type", ViewType.LETTER.toString());
                    showMsgState(39,xmppBean.getMsg(),intent,context);
                }else if (SysType.NEW_COMMENT.getSysTypeValue().equals(sysType) && nativeSetting.isAtMeNotice()) {
                    intent.putExtra("key_view_type", ViewType.TWEET_COMMENT_AT_ME.toString());
                    showMsgState(19, xmppBean.getMsg(), intent, context);//评论
                    // With no observers registered, the comment is written straight into the cache
                    // through TweetModel; otherwise observers receive it as a Message with what 2
                    // carrying the raw extras string.
                    if(MsgObservable.getInstance().countObservers() == 0){
                        TweetModel model = new TweetModel();
                        String extra = xMsg.getExtras();
                        if (extra != null) {
                            ClassRoomApiImpl service = new ClassRoomApiImpl();
                            String avatarUrl = service.buildAvatarUrl(context, nativeUtils.getHost().getId());
                            CommentExtra extra2 = new Gson().fromJson(extra, CommentExtra.class);
                            model.refreshOCommentCache(extra2,avatarUrl);
                        }
                    }else{
                        Message msg = new Message();
                        msg.what = 2;
                        msg.obj = xMsg.getExtras();
                        MsgObservable.getInstance().notifyMsgObservers(msg);
                    }
                }else if (SysType.NEW_LIKE.getSysTypeValue().equals(sysType) && nativeSetting.isAtMeNotice()) {
                    intent.putExtra("key_view_type", ViewType.TWEET_COMMENT_AT_ME.toString());
                    showMsgState(20, xmppBean.getMsg(), intent, context);//赞
                    // Same split as for comments, but observers get what 4 with the whole XmppMsg
                    // as obj instead of the extras string.
                    if(MsgObservable.getInstance().countObservers() == 0){
                        TweetModel model = new TweetModel();
                        String extra = xMsg.getExtras();
                        if (extra != null) {
                            PraiseExtra extra2 = new Gson().fromJson(extra, PraiseExtra.class);
                            model.refreshOPraiseCache(extra2);
                        }
                    }else{
                        Message msg = new Message();
                        msg.what = 4;
                        msg.obj = xMsg;
                        MsgObservable.getInstance().notifyMsgObservers(msg);
                    }
                }else if (SysType.NEW_CALL_ME.getSysTypeValue().equals(sysType) && nativeSetting.isAtMeNotice()) {
                    intent.putExtra("key_view_type", ViewType.TWEET_COMMENT_AT_ME.toString());
                    showMsgState(21, xmppBean.getMsg(), intent, context);//提到我的
                }else if(SysType.NEW_CLASS_ALBUM.getSysTypeValue().equals(sysType)){
                    intent.putExtra("key_view_type", ViewType.TWEET.toString());
                    showMsgState(8,xmppBean.getMsg(),intent,context); //班级相册
                }else if (SysType.NEW_CLASS_FILE.getSysTypeValue().equals(sysType)) {
                    intent.putExtra("key_view_type", ViewType.TWEET.toString());
                    showMsgState(9, xmppBean.getMsg(), intent, context);//班级文件
                }else if(SysType.NEW_REPLY.getSysTypeValue().equals(sysType) && nativeSetting.isAtMeNotice()){
                    intent.putExtra("key_view_type", ViewType.TWEET_COMMENT_AT_ME.toString());
                    showMsgState(17,xmppBean.getMsg(),intent,context); //回复
                }
            }

            // Sent for every message with a bean, shown or filtered, so in-app screens refresh
            // counts whatever the notification settings say; setPackage keeps the broadcast inside
            // this app.
            Intent msgRec = new Intent("cn.com.belterix.Message.MESSAGE_RECEIVED");
            msgRec.setPackage(context.getPackageName());
            msgRec.putExtra("sys", xmppBean.getSys());
            msgRec.putExtra("sysType", xmppBean.getSysType());
            msgRec.putExtra("msg", xmppBean.getMsg());
            context.sendBroadcast(msgRec);
        }
	}

    /**
     * Posts one summary notification per counter above zero. The same intent is reused and its
     * key_view_type is overwritten each time, and because showMsgState builds its PendingIntent
     * when it is called, each notification keeps the view type that was set just before it.
     */
    public static void showOfflineNotification(Context context,XmppMsg xMsg) {
        NativeUtils nativeUtils = NativeUtils.getInstance(context);
        NativeSetting nativeSetting = nativeUtils.getNativeSettings();
        Intent intent = new Intent(context, Main.class);
        intent.putExtra("Extras",xMsg.getExtras());
        final XmppDbTool dbTools = nativeUtils.getXmppDbInstance();
        int pmCount;
        /**
         * 展示未读消息
         */
        if(XmppMsgController.msgCounter.get()>0){
            intent.putExtra("key_view_type", ViewType.CONVERSATION.toString());
            pmCount = dbTools.getRecentMessageCount();
            if(pmCount>0){
                // Resets the in-memory counter to the count stored in the database so later
                // summaries use that number.
                XmppMsgController.msgCounter.set(pmCount);
                showMsgState(1,context.getString(R.string.have_new_pm_message,pmCount),intent,context); //私信
            }
        }
        if(XmppMsgController.letterCounter.get()>0){
            intent.putExtra("key_view_type", ViewType.CONVERSATION.toString());
            showMsgState(38,context.getString(R.string.letter_new),intent,context); //信件
        }

        if(nativeSetting.isTweet() && XmppMsgController.tweetCounter.get()>0){
            intent.putExtra("key_view_type", ViewType.TWEET.toString());
            showMsgState(0,context.getResources().getString(R.string.have_new_tweet,
                    XmppMsgController.tweetCounter.get()),intent,context); //说说
        }
        if(XmppMsgController.noticeCounter.get()>0){
            intent.putExtra("key_view_type", ViewType.TWEET.toString());
            showMsgState(5,context.getResources().getString(R.string.have_new_notification),intent,context); //通知
        }

        if(XmppMsgController.zuoyCounter.get()>0&& nativeSetting.isHomeWorkNotice()){
            intent.putExtra("key_view_type", ViewType.APP.toString());
            showMsgState(4,context.getResources().getString(R.string.have_new_homework),intent,context); //作业
        }
        if(XmppMsgController.ceyCounter.get()>0 && nativeSetting.isExamNotice()){
            intent.putExtra("key_view_type", ViewType.APP.toString());
            showMsgState(7, context.getResources().getString(R.string.have_new_exam), intent, context);//考试
        }
        // Score report summaries depend on the at-me setting, not on a setting of their own.
        if(XmppMsgController.chengjdCounter.get()>0 && nativeSetting.isAtMeNotice()){
            intent.putExtra("key_view_type", ViewType.APP.toString());
            showMsgState(37,context.getResources().getString(R.string.have_new_report),intent,context); //成绩
        }
        if(XmppMsgController.weikCounter.get()>0 && nativeSetting.isWeiKeNotice()){
            intent.putExtra("key_view_type", ViewType.TWEET.toString());
            showMsgState(6,context.getResources().getString(R.string.have_new_mirco),intent,context); //微课
        }
        if(XmppMsgController.classAlbumCounter.get()>0){
            intent.putExtra("key_view_type", ViewType.TWEET.toString());
            showMsgState(8,context.getResources().getString(R.string.have_new_class_album),intent,context); //班级相册
        }
        if(XmppMsgController.classfileCounter.get()>0){
            intent.putExtra("key_view_type", ViewType.TWEET.toString());
            showMsgState(9,context.getResources().getString(R.string.have_new_class_file),intent,context); //班级文件
        }
        if(XmppMsgController.relativeCounter.get()>0 && nativeSetting.isAtMeNotice()){
            intent.putExtra("key_view_type", ViewType.TWEET_COMMENT_AT_ME.toString());
            showMsgState(17,context.getResources().getString(R.string.have_messages_at_me,XmppMsgController.relativeCounter.get()),intent,context); //提到我的
        }

        Intent msgRec = new Intent("cn.com.belterix.Message.MESSAGE_RECEIVED");
        msgRec.setPackage(context.getPackageName());
        context.sendBroadcast(msgRec);
    }

    /**取消status bar上的icon
     * @param cxt
     * @param type
     */
    @Deprecated
    public static void cancel(final Context cxt,final int... type){
       // A null context skips cancelling altogether, although the manager is always taken from
       // AppContext.
       if(cxt!=null){
    	   for (int i : type) {
    		   NativeUtils nativeUtils = NativeUtils.getInstance(AppContext.getInstance());
    		   NotificationManager nm = nativeUtils.getNotificationManager();
    		   if(nm!=null){
    			   nm.cancel(i);
    		   }
    	   }
      }
       
    }

    /**取消status bar上的icon
     * @param type
     */
    public static void cancel(final int... type){
        // Cancels each id passed in; calling it with no arguments does nothing.
        for (int i : type) {
            NativeUtils nativeUtils = NativeUtils.getInstance(AppContext.getInstance());
            NotificationManager nm = nativeUtils.getNotificationManager();
            if(nm!=null){
                nm.cancel(i);
            }
        }
    }

    private static void saveClassId(NativeUtils nativeUtils,XmppMsg xMsg){
        final SharedPreferenceUtils prefer = nativeUtils.getSharedPreferenceUtils();
        String extras = xMsg.getExtras();
        ClassBean classBean = new Gson().fromJson(extras, ClassBean.class);
        // Nothing is stored when the extras are empty and Gson returns null.
        if(classBean != null)
            prefer.put("key_class_id",classBean.getClassId());
    }

    /**
     * Suppresses the notification when the conversation currently held in MessageCache matches
     * this message: the group id for group messages, otherwise the friend id. With no cached
     * conversation every message notifies.
     */
    private static boolean isNotify(NativeUtils nativeUtils,String fid,String gid){
        String cache = MessageCache.getInstance().getCache();
        boolean isNotify = true;
        if(cache != null){
            if(gid != null)
                isNotify = !MessageCache.getInstance().getCache().equals(gid);
            else
                isNotify = !MessageCache.getInstance().getCache().equals(fid);
        }
        return isNotify;
    }

    /**
     * Posts a plain system notification under the id given by which; a later call with the same id
     * replaces it, so the id groups one kind of message, for example 0 for tweets and 5 for
     * notices.
     */
    public static void showMsgState(int which,String msgBody,Intent intent,Context context){
        int icon = R.drawable.ic_launcher;
      Notification notification = new Notification(icon,msgBody,System.currentTimeMillis());
      // FLAG_AUTO_CANCEL removes the notification when it is tapped; setMoodView does not set it,
      // so chat notifications stay until cancelled by id.
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
      notification.defaults |= Notification.DEFAULT_LIGHTS;

      notification.flags |= Notification.FLAG_SHOW_LIGHTS;
      NativeUtils nativeUtil = NativeUtils.getInstance(context);
      NativeSetting nativeSettings = nativeUtil.getNativeSettings();
      // Sound and vibration are added only when settings exist and enable them; a null
      // NativeSetting gives a notification with lights only.
      if(nativeSettings!=null&&nativeSettings.getIsSoundRemind()){//声音是否开启
        notification.defaults |= Notification.DEFAULT_SOUND;
      }
      if(nativeSettings!=null&&nativeSettings.isVibrationRemind()){//震动是否开启
        notification.defaults |= Notification.DEFAULT_VIBRATE;
      }

      // A fresh action per call makes each Intent distinct under filterEquals, so this
      // PendingIntent with request code 0 and no flags is not handed back with the extras of an
      // earlier notification.
      intent.setAction(System.currentTimeMillis() + "_" + ACTION_SEQ.incrementAndGet());
      PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
      notification.setLatestEventInfo(context,
              context.getString(R.string.notification),
              msgBody,
              contentIntent);
      NativeUtils nativeUtils = NativeUtils.getInstance(context);
      NotificationManager nm = nativeUtils.getNotificationManager();
      if(nm!=null){
          nm.notify(which, notification);
      }

    }

    public static void setMoodView(XmppMsg xMsg, Intent intent, Context context,int msgCount){
        Notification notif = new Notification(R.drawable.ic_launcher,"", System.currentTimeMillis());
        notif.defaults |= Notification.DEFAULT_LIGHTS;
        notif.flags |= Notification.FLAG_SHOW_LIGHTS;
        NativeUtils nativeUtil = NativeUtils.getInstance(context);
        NativeSetting nativeSettings = nativeUtil.getNativeSettings();
        if(nativeSettings!=null&&nativeSettings.getIsSoundRemind()){//声音是否开启
            notif.defaults |= Notification.DEFAULT_SOUND;
        }
        if(nativeSettings!=null&&nativeSettings.isVibrationRemind()){//震动是否开启
            notif.defaults |= Notification.DEFAULT_VIBRATE;
        }

        String packageName = context.getPackageName();
        RemoteViews expandedView = new RemoteViews(packageName,
                R.layout.chat_notice_layout);
        // Id 1 is shared by every one-to-one chat and id 10 by every group chat, so each new
        // message replaces the previous chat notification of its kind rather than stacking;
        // showMsgState also posts under id 1, so its unread-pm summary and a private chat notice
        // overwrite each other.
        int notifyId = 1;
        if(xMsg.getGroupId() != null){
            notifyId = 10;
            expandedView.setTextViewText(R.id.notice_title,xMsg.getGroupName());
            expandedView.setImageViewResource(R.id.notice_icon,R.drawable.forum_group_icon);
            intent.putExtra("groupId", xMsg.getGroupId());
            intent.putExtra("groupName", xMsg.getGroupName());
            intent.setAction("single");
        }else{
            expandedView.setTextViewText(R.id.notice_title,xMsg.getUserName());
            expandedView.setImageViewResource(R.id.notice_icon,R.drawable.default_avatar);
            loadAvatarBm(context, xMsg, expandedView);
            intent.setAction("group");
        }
        // Message types other than 0 to 3 leave the text empty, so the notification shows only the
        // title and, when more than one is unread, the count line with a blank message part.
        String msg = "";
        switch(xMsg.getMessageType()){
            case 0:
                msg =  xMsg.getMessage();
                break;
            case 1:
                msg =  context.getString(R.string.picture);
                break;
            case 2:
                msg =  context.getString(R.string.voice);
                break;
            case 3:
                msg =  context.getString(R.string.file_);
                break;
        }
        // With exactly one unread message only its text is shown; otherwise chat_notice_msg
        // combines the count, the sender name and the latest message text.
        if(msgCount == 1){
            expandedView.setTextViewText(R.id.notice_msg,msg);
        }else{
            expandedView.setTextViewText(R.id.notice_msg,context.getString(R.string.chat_notice_msg, msgCount,xMsg.getUserName(),msg));
        }
        String date = DateUtils.formatNowDate("HH:mm");
        expandedView.setTextViewText(R.id.notice_when, date);
        // Both chat branches set a fixed action ("single" or "group"), so Intents of the same
        // branch match and FLAG_UPDATE_CURRENT replaces the stored extras with this message's
        // group id and name instead of keeping the old ones.
        PendingIntent pDelIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT); //PendingIntent.FLAG_UPDATE_CURRENT更新activity
        notif.contentIntent = pDelIntent;
        notif.contentView = expandedView;
        NativeUtils nativeUtils = NativeUtils.getInstance(context);
        NotificationManager nm = nativeUtils.getNotificationManager();
        if(nm!=null){
            nm.notify(notifyId, notif);
        }
    }

    private static void loadAvatarBm(final Context context, XmppMsg xmppMsg, final RemoteViews container){
        ClassRoomApiImpl service = new ClassRoomApiImpl();
        ServiceBuilder builder = new ServiceBuilder();
        String fid = builder.trimFriendId(xmppMsg.getFriendid());
        String avatarUrl = service.buildAvatarUrl(context, fid);
        int dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.item_conversation_photo_size);
        ImageSize imageSize = new ImageSize(dimensionPixelSize, dimensionPixelSize);
        // The avatar loads asynchronously; by the time it arrives, notify has usually already been
        // called, and the bitmap set on the RemoteViews only shows if this notification is posted
        // again later with the same views.
        ImageLoader.getInstance().loadImage(avatarUrl, imageSize, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                // Rounds the avatar corners with an 8 pixel radius before it replaces the
                // default_avatar placeholder set earlier.
                Bitmap bm = BitmapUtils.getRoundedCornerBitmap(loadedImage, 8f);
                container.setBitmap(R.id.notice_icon, "setImageBitmap", bm);
            }
        });
    }

}
