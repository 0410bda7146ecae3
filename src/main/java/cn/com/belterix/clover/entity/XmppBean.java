/*
 * Holds one message body in both directions. Its fields fall into a message part (sys through
 * extras) and a resource part (id through thumbUrl), and a bean may fill either part or both.
 * Every field is reached through a getter and setter pair. getSystemType is the only method with
 * logic: it turns the sysType string into the SysType enum. Being Serializable with a fixed
 * serialVersionUID, the bean can be written to a stream whole.
 */
package cn.com.belterix.clover.entity;

import java.io.Serializable;

/**
 * What an XMPP message carries in its body, as JSON: whether it is a chat message or a system event
 * (sys, sysType), its text and the sender's names. The attachment upload answers with the same
 * bean (XmppDto.resourceList), filled with the stored resource (id, resModuleId, name, suffix,
 * size, duration, url), which then travels with the chat message.
 */
public class XmppBean implements Serializable {

    /**
     * Kept fixed so that serialized beans still read after fields are added. Changing it makes
     * earlier serialized beans fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /** Below 1 a chat message, 1 or more a system event. */
    private int sys;
    /** SysType value of a system event. */
    private String sysType;
    /** The text of a chat message, the notification text of a system event. */
    private String msg;
    /** 0 text, 1 picture, 2 voice, 3 file. */
    private int messageType;
    private String userName;
    private String groupId;
    private String groupName;
    /** JSON with the details of a system event. */
    private String extras;

    /**
     * From here on the fields describe a stored resource, as the upload reply fills them. On a
     * plain chat message they stay unset: strings are null and the numbers are 0.
     */
    private String id;
    private String resModuleId;
    private String resName;
    private String resSuffix;
    private String suffix;
    private String thumbSuffix;
    private String resPath;
    /**
     * size and duration are primitives, so an absent value reads as 0, not null. A missing value
     * looks the same as a real zero.
     */
    private long size;
    private long duration;
    private String url;
    private String thumbUrl;

    /**
     * A JSON mapper needs this empty constructor to create the bean before filling it through
     * setters or fields.
     */
    public XmppBean() {
    }

    /**
     * The SysType the sysType value names, or null for a chat message or a type this app does not
     * know.
     */
    public SysType getSystemType() {
        // Each constant's value is compared with exact, case-sensitive equals, and the first match
        // wins. Example: a sysType equal to NEW_FEED's value returns NEW_FEED, while the same text
        // in other letter case returns null.
        if (sysType != null) {
            for (SysType type : SysType.values()) {
                if (type.getSysTypeValue().equals(sysType)) {
                    return type;
                }
            }
        }
        // Reached for a null sysType and for any string that no constant carries, so callers must
        // handle null.
        return null;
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

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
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

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getResModuleId() {
        return resModuleId;
    }

    public void setResModuleId(String resModuleId) {
        this.resModuleId = resModuleId;
    }

    public String getResName() {
        return resName;
    }

    public void setResName(String resName) {
        this.resName = resName;
    }

    public String getResSuffix() {
        return resSuffix;
    }

    public void setResSuffix(String resSuffix) {
        this.resSuffix = resSuffix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getThumbSuffix() {
        return thumbSuffix;
    }

    public void setThumbSuffix(String thumbSuffix) {
        this.thumbSuffix = thumbSuffix;
    }

    public String getResPath() {
        return resPath;
    }

    public void setResPath(String resPath) {
        this.resPath = resPath;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }
}
