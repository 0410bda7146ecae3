/*
 * Bridges one Smack connection to the app's store and screens. addAllListener attaches both
 * listeners to the service's current authenticated connection and joins every stored group's room,
 * and removeAllListener detaches them. registeredOn and groupChats are guarded by this object's
 * lock, because the login thread, the reconnection thread and Smack's listener threads all reach
 * them. An incoming Message goes through receive, parse, attach (for attachments), store and
 * count, then to the notification and the observers; a voice download is started last.
 */
package cn.com.belterix.clover.service.xmpp;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.chat.MessageManager;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.entity.XmppBean;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.service.xmpp.status.MsgSendStatus;
import cn.com.belterix.clover.utils.NativeUtils;
import cn.com.belterix.clover.utils.NotificationUtils;
import cn.com.belterix.clover.utils.download.DownLoaderProxy;
import cn.com.belterix.lechat.core.model.XmppMsgController;

import com.google.gson.Gson;
import com.lidroid.xutils.util.LogUtils;
import com.tools.HttpUtils;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DelayInformation;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The listeners XmppService puts on the connection: the connection listener (a conflict, i.e. the
 * same account logging in elsewhere, broadcasts ACTION_ACCOUNT_CONFLICT and stops the service; any
 * other loss starts the reconnection) and the message listener, which reads each incoming message or system event,
 * stores it, raises the unread counters, notifies and tells the MessageManager's observers. It
 * also keeps the group chats (one multi-user chat room per group, on the server's conference
 * host) the user has joined.
 */
public class ListenerManager {

    /**
     * Sent only inside this app's package (setPackage below) when the account is taken over by
     * another login.
     */
    public static final String ACTION_ACCOUNT_CONFLICT = "cn.com.belterix.ACTION_ACCOUNT_CONFLICT";
    /**
     * A group's room is addressed as groupId@ this host, and a room message's resource part is the
     * sender's nickname.
     */
    public static final String GROUP_CHAT_HOST = "conference." + XmppConnectTool.DEFAULT_XMPP_SERVERNAME;

    /**
     * System types that store() routes to transApplyMsg instead of a plain insert.
     */
    private static final String[] APPLY_TYPES = {SysType.NEW_APPLY.getSysTypeValue(),
            SysType.APPLY_SUCCESS.getSysTypeValue(), SysType.APPLY_FAIL.getSysTypeValue()};
    /**
     * System types that become a local line in the group's conversation and never raise a counter.
     */
    private static final String[] MEMBER_TYPES = {SysType.GROUP_MEM_EXIT.getSysTypeValue(),
            SysType.GROUP_MEM_REMOVE.getSysTypeValue(), SysType.GROUP_MEN_ADD.getSysTypeValue()};

    private final XmppService service;
    private final Gson gson = new Gson();
    /**
     * The connection that currently carries the listeners. It is compared by identity, so a
     * different connection object gets the listeners moved over to it.
     */
    private XMPPConnection registeredOn;
    /**
     * Rooms joined on registeredOn, keyed by group id. The map is emptied whenever that connection
     * ends or changes, because a room belongs to the connection it was joined on.
     */
    private final Map<String, MultiUserChat> groupChats = new HashMap<String, MultiUserChat>();
    /**
     * Milliseconds of quiet after the last delayed message before the summary is shown.
     */
    private static final long OFFLINE_SUMMARY_DELAY = 2000;
    /**
     * Posts to the main thread, whereas receive runs on Smack's listener thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The summary still waiting to run, kept so that the next delayed message can cancel it.
     */
    private Runnable offlineSummary;

    private final ConnectionListener connectionListener = new ConnectionListener() {

        @Override
        public void connectionClosed() {
            // A normal close resets the state but starts no reconnection.
            connectionEnded();
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            connectionEnded();
            // The rooms are already cleared and the status is already FAIL before the broadcast or
            // the reconnection starts.
            if (isConflict(e)) {
                LogUtils.w("Xmpp account logged in elsewhere");
                Intent conflict = new Intent(ACTION_ACCOUNT_CONFLICT);
                conflict.setPackage(service.getPackageName());
                service.sendBroadcast(conflict);
                // No new login: it would put the other device out in turn.
                service.stopSelf();
            } else {
                LogUtils.w("Xmpp connection lost: " + e);
                // The reconnection runs on LoginTask's own thread, not on the thread that reported
                // the loss.
                new LoginTask(service).startReconnectionThread();
            }
        }

        @Override
        public void reconnectingIn(int seconds) {
        }

        @Override
        public void reconnectionSuccessful() {
            LoginObservable.getInstance().updateLoginStatus(LoginObservable.LoginStatus.SUCCESS);
        }

        @Override
        public void reconnectionFailed(Exception e) {
            LogUtils.w("Xmpp reconnection failed: " + e);
            LoginObservable.getInstance().updateLoginStatus(LoginObservable.LoginStatus.FAIL);
        }
    };

    private final PacketListener messageListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            // The cast holds because the listener is only registered with
            // PacketTypeFilter(Message.class). Catching here logs one unreadable message without
            // throwing into Smack's packet delivery, so the messages after it are still handled.
            try {
                receive((Message) packet);
            } catch (RuntimeException e) {
                LogUtils.e("Xmpp message not handled: " + packet.toXML(), e);
            }
        }
    };

    public ListenerManager(XmppService service) {
        this.service = service;
    }

    public ConnectionListener getConnectionListener() {
        return connectionListener;
    }

    /**
     * Puts the listeners on the current connection (once for each connection) and joins the chat
     * rooms of the user's groups. Nothing happens without a connection. A connection left
     * unauthenticated by the login attempt before this call is closed: Smack cannot log in again
     * on a stream whose login was refused, so the next attempt opens a new one.
     */
    public void addAllListener() {
        XMPPConnection connection = service.getConnection();
        if (connection == null) {
            return;
        }
        if (!connection.isAuthenticated()) {
            XmppConnectTool.getInstance(service).closeInvalidConnection();
            return;
        }
        // This is the same lock as removeAllListener and getGroupChat, so a room lookup never sees
        // the listeners half moved.
        synchronized (this) {
            // A second call on the same connection changes nothing here, but the rooms below are
            // still checked and rejoined when needed.
            if (registeredOn != connection) {
                if (registeredOn != null) {
                    registeredOn.removeConnectionListener(connectionListener);
                    registeredOn.removePacketListener(messageListener);
                }
                connection.addConnectionListener(connectionListener);
                connection.addPacketListener(messageListener, new PacketTypeFilter(Message.class));
                registeredOn = connection;
                // Rooms of the previous connection cannot be used on the new one.
                groupChats.clear();
            }
        }
        NativeUtils.getInstance(service).setConversationTitle(null);
        // The joins run one after another under getGroupChat's lock, each waiting up to Smack's
        // packet reply timeout, so many unreachable rooms can hold this call a long time.
        for (ForumDTO group : XmppDbTool.getInstance(service).getGroupList()) {
            // A group without a group id is addressed by its numeric forum id.
            String groupId = group.getGroupId() != null ? group.getGroupId() : String.valueOf(group.getId());
            getGroupChat(groupId);
        }
    }

    /**
     * Takes the listeners off the connection (the service ends).
     */
    public synchronized void removeAllListener() {
        // A second call finds registeredOn null and only clears the rooms.
        if (registeredOn != null) {
            registeredOn.removeConnectionListener(connectionListener);
            registeredOn.removePacketListener(messageListener);
            registeredOn = null;
        }
        groupChats.clear();
    }

    /**
     * The chat room of the group, joined (under the user's id, without its history) when it is not
     * yet; null when it cannot be joined now.
     */
    public synchronized MultiUserChat getGroupChat(String groupId) {
        MultiUserChat room = groupChats.get(groupId);
        // A cached room that is no longer joined is joined afresh instead of being returned.
        if (room != null && room.isJoined()) {
            return room;
        }
        XMPPConnection connection = service.getConnection();
        if (connection == null || !connection.isAuthenticated()) {
            return null;
        }
        room = new MultiUserChat(connection, groupId + "@" + GROUP_CHAT_HOST);
        DiscussionHistory history = new DiscussionHistory();
        // Zero stanzas asks the room for no history on joining, so old room messages do not arrive
        // again as new ones.
        history.setMaxStanzas(0);
        try {
            // The nickname is the local part of the connection's JID; for "123@host/res" it is
            // "123". receive drops room messages whose nickname equals the user's host id, which
            // is how the room's echo of this user's own messages is recognised.
            room.join(StringUtils.parseName(connection.getUser()), null, history,
                    SmackConfiguration.getPacketReplyTimeout());
            // Only a successful join is cached, so a group that failed is tried again on the next
            // call.
            groupChats.put(groupId, room);
            return room;
        } catch (XMPPException e) {
            LogUtils.w("Xmpp group " + groupId + " not joined: " + e);
            return null;
        }
    }

    private void connectionEnded() {
        // Observers learn of the loss before anything else happens.
        LoginObservable.getInstance().updateLoginStatus(LoginObservable.LoginStatus.FAIL);
        synchronized (this) {
            groupChats.clear();
        }
        try {
            // Stores the moment of the loss, which XmppDbTool.selectSCMsg later uses as the start
            // of the missed messages. A store failure is only logged, so the listener still goes
            // on to broadcast or reconnect.
            XmppDbTool.getInstance(service).setInterruptStatus(new Date());
        } catch (RuntimeException e) {
            LogUtils.e("interrupt time not stored: " + e.getMessage());
        }
    }

    /**
     * smack 3.2.1 names a stream error after its last child, so a conflict that carries a text (prosody's
     * "Replaced by new connection") arrives as "text"; that is as far as the reported error tells it apart.
     */
    private static boolean isConflict(Exception e) {
        // Only an XMPPException with a stream error has a code. Any other exception, such as an
        // I/O failure of the socket, counts as no conflict and leads to reconnection.
        String code = e instanceof XMPPException && ((XMPPException) e).getStreamError() != null
                ? ((XMPPException) e).getStreamError().getCode() : null;
        return "conflict".equals(code) || "text".equals(code);
    }

    /**
     * Reads, stores, counts and announces one incoming message.
     */
    private void receive(Message message) {
        // Error replies and messages without a body carry nothing to store.
        if (message.getType() == Message.Type.error || message.getBody() == null) {
            return;
        }
        // The receiving user's id, stored as the row's userId and compared with room nicknames.
        String host = NativeUtils.getInstance(service).getHost().getId();
        XmppBean bean = parse(message.getBody());
        XmppMsg msg = new XmppMsg();
        if (message.getType() == Message.Type.groupchat) {
            String sender = StringUtils.parseResource(message.getFrom());
            // The room's own notices carry no sender, and the room echoes what this user sent.
            if (sender == null || sender.length() == 0 || sender.equals(host)) {
                return;
            }
            msg.setGroupId(StringUtils.parseName(message.getFrom()));
            msg.setFriendid(sender + "@" + XmppConnectTool.DEFAULT_XMPP_SERVERNAME);
        } else {
            // In one-to-one chat the group id comes from the body; it is null for a plain chat.
            msg.setGroupId(bean.getGroupId());
            // The resource is dropped, so every device of the friend maps to the same friend id.
            msg.setFriendid(message.getFrom() == null ? null : StringUtils.parseBareAddress(message.getFrom()));
        }
        // A packet id lets a message that is delivered again replace its stored row; without one,
        // a random id is used.
        msg.setMsgId(message.getPacketID() != null ? message.getPacketID() : UUID.randomUUID().toString());
        msg.setUserId(host);
        msg.setGroupName(bean.getGroupName());
        msg.setUserName(bean.getUserName() != null ? bean.getUserName() : XmppMsg.bareId(msg.getFriendid()));
        msg.setMessage(bean.getMsg());
        msg.setMessageType(bean.getMessageType());
        msg.setSys(bean.getSys());
        msg.setSysType(bean.getSysType());
        msg.setExtras(bean.getExtras());
        msg.setLength(bean.getDuration());
        msg.setTime(sentTime(message));
        msg.setSendStatus(MsgSendStatus.SUCCESS);
        msg.setOut(false);
        msg.setXmppBean(bean);
        // messageType 0 is plain text, with nothing to fetch.
        if (bean.getMessageType() != 0) {
            attach(msg, bean);
        }

        // The message is stored and counted before the notification and the observers run, so they
        // see the new row and the new counts.
        if (store(msg)) {
            count(msg);
        }
        // Delayed messages were sent while the user was offline; they get one summary instead of a
        // notification each.
        if (isDelayed(message)) {
            showOfflineSummary(msg);
        } else {
            NotificationUtils.showNotification(service, msg);
        }
        // Without an application object or a message manager the observers are skipped; the
        // message is still stored.
        MessageManager<XmppMsg> manager = AppContext.getInstance() == null ? null
                : AppContext.getInstance().getMessageManager();
        if (manager != null) {
            manager.notifyMessageReceived(msg);
        }
        // Voice is fetched at once, to the path set by attach(); pictures and files when shown.
        if (msg.getMessageType() == 2 && msg.getSource() != null) {
            DownLoaderProxy.getDownloader(service.getApplicationContext()).start(msg);
        }
    }

    /**
     * The body is the JSON of an XmppBean; any other body is a plain text chat message.
     */
    private XmppBean parse(String body) {
        XmppBean bean = null;
        // Only the trimmed body is tested and parsed, and plain text keeps the body as received.
        // Example: "hi" becomes a bean whose msg is "hi".
        String trimmed = body.trim();
        if (trimmed.startsWith("{")) {
            try {
                bean = gson.fromJson(trimmed, XmppBean.class);
            } catch (RuntimeException e) {
                // Malformed JSON such as "{bad" makes Gson throw a RuntimeException, and the body
                // falls back to plain text below.
                bean = null;
            }
        }
        if (bean == null) {
            bean = new XmppBean();
            bean.setMsg(body);
        }
        return bean;
    }

    private static boolean isDelayed(Message message) {
        // Either delay element marks a message that the server held back and delivers later.
        return message.getExtension("delay", "urn:xmpp:delay") != null
                || message.getExtension("x", "jabber:x:delay") != null;
    }

    /**
     * Messages kept by the server while the user was offline arrive in a burst after the login;
     * one summary (NotificationUtils.showOfflineNotification) is shown a moment after the last.
     */
    private void showOfflineSummary(final XmppMsg last) {
        // Each delayed message cancels the waiting summary and schedules a new one carrying
        // itself. Messages at 0, 500 and 1200 ms give a single summary at 3200 ms, showing the
        // third.
        handler.removeCallbacks(offlineSummary);
        offlineSummary = new Runnable() {
            @Override
            public void run() {
                NotificationUtils.showOfflineNotification(service, last);
            }
        };
        handler.postDelayed(offlineSummary, OFFLINE_SUMMARY_DELAY);
    }

    /**
     * When it was sent: the delay stamp of a message stored while the user was offline, else now.
     */
    private static long sentTime(Message message) {
        // The same two delay elements are tried as in isDelayed, the newer namespace first.
        Object delay = message.getExtension("delay", "urn:xmpp:delay");
        if (delay == null) {
            delay = message.getExtension("x", "jabber:x:delay");
        }
        if (delay instanceof DelayInformation && ((DelayInformation) delay).getStamp() != null) {
            return ((DelayInformation) delay).getStamp().getTime();
        }
        // Live messages take the local receive time, not the sender's clock.
        return System.currentTimeMillis();
    }

    /**
     * Where the attachment is fetched from (the uploaded resource's URL, else its download path on
     * the own server) and the name it is saved under, with no separators or parent parts, so it
     * stays in its folder; a voice's place in the audio folder.
     */
    private void attach(XmppMsg msg, XmppBean bean) {
        // The resource id names both the file on the server and the local file.
        String resId = bean.getResModuleId() != null ? bean.getResModuleId() : bean.getId();
        if (bean.getUrl() != null && bean.getUrl().length() > 0) {
            msg.setSource(bean.getUrl());
        } else if (resId != null) {
            HttpUtils httpUtils = (HttpUtils) BeanFactoryProxy.getBean(BeanFactoryProxy.HTTP_U);
            // Without a URL the source is built from the HTTP helper's host and the resource id;
            // with neither, source stays null and receive starts no download.
            msg.setSource(Constants.buildFileUrl(httpUtils.getHost(), resId));
        }
        String suffix = bean.getResSuffix();
        // resSuffix already carries its dot; suffix does not, so it gets one: suffix "amr" gives
        // ".amr".
        if ((suffix == null || suffix.length() == 0) && bean.getSuffix() != null && bean.getSuffix().length() > 0) {
            suffix = "." + bean.getSuffix();
        }
        String base = resId != null ? resId : msg.getMsgId();
        // Slashes, backslashes and ".." each become "_": resId "a/../b" with ".amr" gives
        // "a___b.amr". Without a resource id, the message id names the file.
        msg.setName((base + (suffix == null ? "" : suffix)).replaceAll("[/\\\\]|\\.\\.", "_"));
        if (msg.getMessageType() == 2) {
            // A voice gets its local path now, so receive can start its download at once.
            msg.setLocalPath(Constants.buildAudioPath() + msg.getName());
        }
    }

    /**
     * True when the message is stored as unread (a group member change is kept as a local line).
     */
    private boolean store(XmppMsg msg) {
        XmppDbTool db = XmppDbTool.getInstance(service);
        String sysType = msg.getSysType();
        // A sys value of 1 or more marks a system event; 0 is a chat message.
        if (msg.getSys() >= 1 && Arrays.asList(APPLY_TYPES).contains(sysType)) {
            db.transApplyMsg(msg);
        } else if (msg.getSys() >= 1 && SysType.GROUP_NAME_CHANGE.getSysTypeValue().equals(sysType)) {
            db.groupNamesChange(msg.getGroupId(), msg.getGroupName());
            db.insertInnerMessage(msg);
        } else if (msg.getSys() >= 1 && Arrays.asList(MEMBER_TYPES).contains(sysType)) {
            // The kind of member change comes from the bean's systemType, the member from the
            // message text and the change itself from extras.
            db.groupOperateMembers(msg.getGroupId(), msg.getExtras(), msg.getMessage(), msg.getXmppBean()
                    .getSystemType(), msg.getTime());
            // A member change raises no counter.
            return false;
        } else {
            db.insertInnerMessage(msg);
        }
        return true;
    }

    private static void count(XmppMsg msg) {
        // Chat messages all share msgCounter. A system event raises the counter of its type, or
        // none when counterOf has no counter for it.
        AtomicInteger counter = msg.getSys() < 1 ? XmppMsgController.msgCounter
                : XmppMsgController.counterOf(msg.getSysType());
        if (counter != null) {
            // This only raises the count in memory; XmppDbTool.recountUnread later sets all
            // counters from the store again.
            counter.incrementAndGet();
        }
    }
}
