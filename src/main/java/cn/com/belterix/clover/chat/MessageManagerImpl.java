/*
 * Stores every outgoing message before anything else happens, then sends it one of two ways. A
 * plain text goes to the single sender thread, which sends it over XMPP and records the outcome
 * through finish. Anything else is queued; SendMessageTask takes it, uploads it and reports back
 * through notifyObservers, where FINISHED either sends it or ends it. The chats cache is shared by
 * both threads.
 */
package cn.com.belterix.clover.chat;

import android.content.Context;

import cn.com.belterix.clover.entity.XmppBean;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.service.xmpp.XmppChatService;
import cn.com.belterix.clover.service.xmpp.XmppConnectTool;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.service.xmpp.status.MsgSendStatus;
import cn.com.belterix.clover.utils.NativeUtils;
import cn.com.belterix.clover.utils.upload.OperatingStatus;

import com.google.gson.Gson;
import com.lidroid.xutils.util.LogUtils;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

/**
 * Sends the current user's chat messages. Each is stored first (XmppDbTool) and its status kept up
 * to date there: a text goes out at once over the chat manager (or the group's chat room); a
 * message with an attachment waits PENDING in the queue until SendMessageTask has uploaded it,
 * then goes out carrying the uploaded resource; a share to a group album or file area ends with
 * its upload.
 */
public class MessageManagerImpl implements MessageManager<XmppMsg> {

    private final Context context;
    /**
     * Unbounded, so add in sendMessage never blocks or fails for capacity.
     */
    private final BlockingQueue<XmppMsg> sendQueue = new LinkedBlockingQueue<XmppMsg>();
    /**
     * Iteration works on a snapshot, so observers can be added or removed from any thread while a
     * notification loop runs.
     */
    private final List<MessageObserver<XmppMsg>> observers = new CopyOnWriteArrayList<MessageObserver<XmppMsg>>();
    /**
     * With one thread, plain texts leave in the order sendMessage was called; as a daemon, it does
     * not keep the process alive.
     */
    private final ExecutorService xmppSender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Xmpp Message Sender");
            thread.setDaemon(true);
            return thread;
        }
    });
    /** The chats of chatsManager, by JID. */
    private final Map<String, Chat> chats = new HashMap<String, Chat>();
    /**
     * The ChatManager that the cached chats were created by; when the connection tool hands out a
     * different one, the cache is emptied.
     */
    private ChatManager chatsManager;
    private final Gson gson = new Gson();

    public MessageManagerImpl(Context context) {
        this.context = context;
        // Each manager starts its own uploader thread, passing itself so the task takes from this
        // queue and reports to this manager.
        Thread uploader = new Thread(new SendMessageTask(context, this), "SendMessageTask");
        uploader.setDaemon(true);
        uploader.start();
    }

    @Override
    public void sendMessage(final XmppMsg message) {
        // The current user must be set: a null host fails at getId.
        ContactItem host = NativeUtils.getInstance(context).getHost();
        // An id already set is kept; otherwise a random UUID gives the stored row and the XMPP
        // packet the same id.
        if (message.getMsgId() == null) {
            message.setMsgId(UUID.randomUUID().toString());
        }
        message.setUserId(host.getId());
        message.setOut(true);
        if (message.getTime() == 0) {
            message.setTime(System.currentTimeMillis());
        }
        // A text with no content and type 0 goes the direct way; anything with content or another
        // type needs the upload first. The row is inserted before the message enters the queue, so
        // the status updates triggered by SendMessageTask always find it.
        if (message.getContent() != null || message.getMessageType() != 0) {
            message.setSendStatus(MsgSendStatus.PENDING);
            XmppDbTool.getInstance(context).insertOutterMessage(message);
            fanOut(OperatingStatus.PENDING, message, 0);
            sendQueue.add(message);
        } else {
            // The direct path skips PENDING and starts at ING; observers hear nothing until
            // finish.
            message.setSendStatus(MsgSendStatus.ING);
            XmppDbTool.getInstance(context).insertOutterMessage(message);
            xmppSender.execute(new Runnable() {
                @Override
                public void run() {
                    finish(message, sendOverXmpp(message));
                }
            });
        }
    }

    @Override
    public BlockingQueue<XmppMsg> getSendMsgQueue() {
        return sendQueue;
    }

    @Override
    public void notifyObservers(OperatingStatus status, XmppMsg message) {
        notifyObservers(status, message, 0);
    }

    /**
     * SendMessageTask's report: RUNNING is passed on; ERRED marks the message failed; FINISHED
     * sends a message whose upload went well (a share to a group is done with its upload).
     */
    @Override
    public void notifyObservers(OperatingStatus status, XmppMsg message, int progress) {
        switch (status) {
            case RUNNING:
                // Progress comes in many times per upload; only the first report writes ING to the
                // store, and later ones just pass the percentage on.
                if (message.getSendStatus() != MsgSendStatus.ING) {
                    message.setSendStatus(MsgSendStatus.ING);
                    XmppDbTool.getInstance(context).updateSendMessageStatus(message.getMsgId(), message.getUserId(),
                            MsgSendStatus.ING);
                }
                fanOut(status, message, progress);
                break;
            case ERRED:
                message.setSendStatus(MsgSendStatus.FAIL);
                XmppDbTool.getInstance(context).updateSendMessageStatus(message.getMsgId(), message.getUserId(),
                        MsgSendStatus.FAIL);
                fanOut(status, message, progress);
                break;
            case FINISHED:
                // After ERRED has set FAIL, a FINISHED report is only passed on. Non-null content
                // marks a share, whose upload is the whole job, so it ends as sent; otherwise the
                // uploaded message now goes out over XMPP.
                if (message.getSendStatus() == MsgSendStatus.FAIL) {
                    fanOut(status, message, progress);
                } else if (message.getContent() != null) {
                    finish(message, true);
                } else {
                    finish(message, sendOverXmpp(message));
                }
                break;
            default:
                fanOut(status, message, progress);
                break;
        }
    }

    @Override
    public void notifyMessageReceived(XmppMsg message) {
        // Observers run on the caller's thread in registration order; nothing is stored here.
        for (MessageObserver<XmppMsg> observer : observers) {
            observer.onMessageReceived(message);
        }
    }

    @Override
    public void registerObserver(MessageObserver<XmppMsg> observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    @Override
    public void deregisterObserver(MessageObserver<XmppMsg> observer) {
        observers.remove(observer);
    }

    /**
     * Sets SUCCESS or FAIL in memory and in the store, then tells observers FINISHED or ERRED with
     * progress 100. A message carrying an XmppBean goes through updateMediaMessage; any other gets
     * only its status updated.
     */
    private void finish(XmppMsg message, boolean sent) {
        message.setSendStatus(sent ? MsgSendStatus.SUCCESS : MsgSendStatus.FAIL);
        XmppDbTool db = XmppDbTool.getInstance(context);
        if (message.getXmppBean() != null) {
            db.updateMediaMessage(message);
        } else {
            db.updateSendMessageStatus(message.getMsgId(), message.getUserId(), message.getSendStatus());
        }
        fanOut(sent ? OperatingStatus.FINISHED : OperatingStatus.ERRED, message, 100);
    }

    private void fanOut(OperatingStatus status, XmppMsg message, int progress) {
        // Observers run on whichever thread reported: the caller of sendMessage for PENDING,
        // otherwise the sender thread or the upload thread.
        for (MessageObserver<XmppMsg> observer : observers) {
            observer.onMessageStatusChanged(status, message, progress);
        }
    }

    /**
     * The message as JSON (an XmppBean: its text, type, the sender's name, the group and the
     * uploaded resource) to the friend, or to the group's chat room; false when not logged in or
     * the send failed.
     */
    private boolean sendOverXmpp(XmppMsg message) {
        XmppConnectTool tool = XmppConnectTool.getInstance(context);
        // Returns before the bean is built, so a text that fails here has no XmppBean and finish
        // only updates its status.
        if (!tool.isXmppLogin()) {
            LogUtils.w("Xmpp not logged in, message " + message.getMsgId() + " not sent");
            return false;
        }
        // A bean already on the message is reused so its other fields survive; only the fields set
        // below are overwritten.
        XmppBean bean = message.getXmppBean() != null ? message.getXmppBean() : new XmppBean();
        bean.setSys(message.getSys());
        bean.setSysType(message.getSysType());
        bean.setMsg(message.getMessage());
        bean.setMessageType(message.getMessageType());
        bean.setUserName(NativeUtils.getInstance(context).getHost().getName());
        bean.setGroupId(message.getGroupId());
        bean.setGroupName(message.getGroupName());
        bean.setExtras(message.getExtras());
        // A duration already on the bean wins; only 0 is replaced by the message length.
        if (bean.getDuration() == 0) {
            bean.setDuration(message.getLength());
        }
        message.setXmppBean(bean);

        Message packet = new Message();
        packet.setPacketID(message.getMsgId());
        packet.setBody(gson.toJson(bean));
        try {
            if (message.getGroupId() != null && message.getGroupId().length() > 0) {
                XmppChatService service = XmppChatService.getInstance();
                MultiUserChat room = service == null ? null : service.getListenerManager().getGroupChat(
                        message.getGroupId());
                // No chat service, or no room known for that group, ends as a failed send.
                if (room == null) {
                    return false;
                }
                packet.setTo(room.getRoom());
                packet.setType(Message.Type.groupchat);
                room.sendMessage(packet);
            } else {
                String to = toJid(message.getFriendid());
                ChatManager chatManager = tool.getChatManager();
                if (to == null || chatManager == null) {
                    return false;
                }
                Chat chat;
                synchronized (chats) {
                    // Chat objects belong to the manager that made them, so a new ChatManager
                    // instance drops all cached chats before the lookup.
                    if (chatsManager != chatManager) {
                        chats.clear();
                        chatsManager = chatManager;
                    }
                    chat = chats.get(to);
                    if (chat == null) {
                        chat = chatManager.createChat(to, null);
                        chats.put(to, chat);
                    }
                }
                packet.setTo(to);
                packet.setType(Message.Type.chat);
                chat.sendMessage(packet);
            }
            // True means the packet was handed to the connection, not that it was delivered.
            return true;
        } catch (XMPPException e) {
            LogUtils.w("Xmpp message " + message.getMsgId() + " not sent: " + e);
            return false;
        } catch (IllegalStateException notConnected) {
            LogUtils.w("Xmpp message " + message.getMsgId() + " not sent: " + notConnected.getMessage());
            return false;
        }
    }

    /**
     * "1002" and "1002@im.example/res" give "1002@im.example".
     */
    private static String toJid(String friendId) {
        if (friendId == null || friendId.length() == 0) {
            return null;
        }
        String bare = XmppMsg.bareId(friendId);
        int at = friendId.indexOf('@');
        String domain = XmppConnectTool.DEFAULT_XMPP_SERVERNAME;
        if (at >= 0) {
            domain = friendId.substring(at + 1);
            int slash = domain.indexOf('/');
            if (slash >= 0) {
                domain = domain.substring(0, slash);
            }
        }
        return bare + "@" + domain;
    }
}
