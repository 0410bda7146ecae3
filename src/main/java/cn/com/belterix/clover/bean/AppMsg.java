/*
 * Holds one notice-centre message as parsed from the server and, through convert, turns it into an
 * XmppMsg for the local message store. The only setter marks the message read or unread.
 */
package cn.com.belterix.clover.bean;

import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.service.xmpp.status.MsgSendStatus;

import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A message of the app notice centre: which app sent what, when, and whether it has been read.
 */
public class AppMsg {

    private String id;
    private String appId;
    private String appName;
    private String message;
    /** "yyyy-MM-dd HH:mm:ss" */
    private String sendTime;
    /** 1 when read, else 0 */
    private int isRead;
    /** URL of the app's icon */
    private String icon;
    /** page the message opens, may be empty */
    private String url;

    public String getId() {
        return id;
    }

    public String getAppName() {
        return appName;
    }

    public String getMessage() {
        return message;
    }

    public String getSendTime() {
        return sendTime;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public String getIcon() {
        return icon;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The message as an incoming system message of type APP_MSG, the entry of the app notice
     * centre in the local message store: the app's name as sender, the text as body, read or
     * unread as the message is, and its id, app and URL in the extras. The message id is made
     * from this message's id, so storing the same message again updates it instead of adding it.
     */
    public XmppMsg convert() {
        XmppMsg msg = new XmppMsg();
        // A null id leaves the message id null, so no stable key ties the stored entry to this
        // message.
        msg.setMsgId(id == null ? null : "appmsg-" + id);
        msg.setSys(1);
        msg.setSysType(SysType.APP_MSG.getSysTypeValue());
        msg.setMessageType(0);
        msg.setOut(false);
        msg.setUserName(appName);
        msg.setMessage(message);
        // Read state travels in the send status: isRead 1 gives COMPLETE, and any other value, 0
        // included, gives SUCCESS.
        msg.setSendStatus(isRead == 1 ? MsgSendStatus.COMPLETE : MsgSendStatus.SUCCESS);
        if (sendTime != null) {
            try {
                // Parsed in the device's default time zone; Locale.US keeps the parsing of digits
                // independent of the user's locale.
                msg.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(sendTime)
                        .getTime());
            } catch (ParseException e) {
                // left 0: the store stamps the time of saving
            }
        }
        // The extras keep the original id, app id and URL as a JSON object string, so a reader of
        // the stored entry can recover them.
        JsonObject extras = new JsonObject();
        extras.addProperty("id", id);
        extras.addProperty("appId", appId);
        extras.addProperty("url", url);
        msg.setExtras(extras.toString());
        return msg;
    }
}
