/*
 * A serializable chat-message record. Besides plain getters and setters, it derives the key of the
 * conversation a message is filed under and a fallback download key. The static bareId helper
 * reduces a JID to its user part for that conversation key.
 */
package cn.com.belterix.clover.service.xmpp;

import cn.com.belterix.clover.entity.XmppBean;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One chat message or system event of the current user, as stored by XmppDbTool: who it is with
 * (friendid, a JID, or groupId), its text or attachment, whether this user sent it (out) and its
 * state (sendStatus, MsgSendStatus values: an incoming one is SUCCESS while unread and COMPLETE
 * once read). A message with a content map is a share to a group album or file area.
 */
public class XmppMsg implements Serializable {

    /**
     * Fixed so that stored or transferred instances still deserialize after compatible field
     * changes; changing it makes earlier serialized copies fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Also serves as the download key whenever uuid is unset.
     */
    private String msgId;
    private String uuid;
    /** The user this message belongs to (the host's id). */
    private String userId;
    /** JID of the other person; in a group, of the sender. */
    private String friendid;
    /**
     * When non-empty, it takes precedence over everything else in getChatId.
     */
    private String groupId;
    private String groupName;
    /** Name of the other person; in a group, of the sender. */
    private String userName;
    private String message;
    /** 0 text, 1 picture, 2 voice, 3 file. */
    private int messageType;
    /**
     * getChatId treats any value of 1 or more as a system event, provided sysType is also set.
     */
    private int sys;
    /**
     * Used directly as the conversation key for system events, so all events sharing a sysType
     * collapse into one conversation.
     */
    private String sysType;
    private String extras;
    /** Download URL of the attachment. */
    private String source;
    /** File name the attachment is saved under. */
    private String name;
    private String localPath;
    /** Length of a voice message in seconds. */
    private long length;
    private int sendStatus;
    private boolean out;
    /** Milliseconds since the epoch. */
    private long time;
    private int receiptStatus;
    /** Id of a friend request. */
    private String transId;
    private int applyRes;
    /**
     * Serializing a message fails with NotSerializableException unless this is null or its object
     * is itself serializable.
     */
    private XmppBean xmppBean;
    /**
     * The same holds for every value stored in this map, because HashMap serializes its entries
     * along with the message.
     */
    private HashMap<String, Object> content;

    /**
     * Leaves every field at its Java default: messageType 0 (text), out false, time 0, sys 0 (not
     * a system event) and all strings null.
     */
    public XmppMsg() {
    }

    /**
     * The conversation the message belongs to: the group id; else for a system event its sysType
     * (all app messages, all letters... make one conversation each); else the other person's id
     * without the domain.
     */
    public String getChatId() {
        // An empty groupId counts as absent, so a message with groupId "" falls through to the
        // checks below.
        if (groupId != null && groupId.length() > 0) {
            return groupId;
        }
        // If sys is at least 1 but sysType is null, the message is filed under its friend instead.
        if (sys >= 1 && sysType != null) {
            return sysType;
        }
        // Returns null when friendid is null, so callers that group messages must handle a null
        // conversation key.
        return bareId(friendid);
    }

    /**
     * "1002@im.example/res" and "1002" both give "1002".
     */
    public static String bareId(String jid) {
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        if (at >= 0) {
            return jid.substring(0, at);
        }
        // Only reached when there is no '@'. In "1002/res" the slash is at index 4, which again
        // gives "1002", while a string with neither character is returned unchanged, including "".
        int slash = jid.indexOf('/');
        return slash >= 0 ? jid.substring(0, slash) : jid;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    /**
     * The key of this message's download; the message id unless one was set.
     */
    public String getUuid() {
        // An explicit uuid wins. Calling setUuid(null) restores the fallback, and if both fields
        // are null the result is null.
        return uuid != null ? uuid : msgId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFriendid() {
        return friendid;
    }

    public void setFriendid(String friendid) {
        this.friendid = friendid;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getSys() {
        return sys;
    }

    public void setSys(int sys) {
        this.sys = sys;
    }

    public String getSysType() {
        return sysType;
    }

    public void setSysType(String sysType) {
        this.sysType = sysType;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public boolean isOut() {
        return out;
    }

    public void setOut(boolean out) {
        this.out = out;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getReceiptStatus() {
        return receiptStatus;
    }

    public void setReceiptStatus(int receiptStatus) {
        this.receiptStatus = receiptStatus;
    }

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public int getApplyRes() {
        return applyRes;
    }

    public void setApplyRes(int applyRes) {
        this.applyRes = applyRes;
    }

    public XmppBean getXmppBean() {
        return xmppBean;
    }

    public void setXmppBean(XmppBean xmppBean) {
        this.xmppBean = xmppBean;
    }

    public HashMap<String, Object> getContent() {
        return content;
    }

    public void setContent(HashMap<String, Object> content) {
        this.content = content;
    }
}
