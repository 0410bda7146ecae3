/*
 * Lazily creates one shared XMPPConnection to a fixed host, port and service name, and reports its
 * state. getConnection builds the connection on demand and connects it only when a network is
 * present. isXmppLogin and isNeedLogin combine network, connection and authentication checks. The
 * chat and account managers are cached and cleared by closeConnection. closeInvalidConnection also
 * drops the connection, so the next getConnection builds a new one. getServerTime asks the server
 * for its time and falls back to the device clock.
 */
package cn.com.belterix.clover.service.xmpp;

import android.content.Context;

import cn.com.belterix.clover.utils.NetWorkUtils;

import java.util.Date;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ConfigureProviderManager;
import org.jivesoftware.smackx.InitStaticCode;
import org.jivesoftware.smackx.packet.Time;

public class XmppConnectTool {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile XmppConnectTool xmppTool;
    private String host;
    private int port;
    private String serviceName;
    private XMPPConnection con = null;
    private volatile ChatManager chatManager;
    private Context context;
    private AccountManager accountManager; // 用户账号管理类
    public static final String DEFAULT_XMPP_HOST = "im.example";
    public static final int DEFAULT_XMPP_PORT = 5222;
    public static final String DEFAULT_XMPP_SERVERNAME = "im.example";
    public static final String DEFAULT_XMPP_PSW = "YOUR_XMPP_PASSWORD";
    public static final String XMPP_RESOURCE = "iphone-feedback";

    /**
     * init does not use context, so calling it before context is assigned is harmless.
     */
    private XmppConnectTool(Context context) {
        this.init();
        this.context = context;
    }

    /**
     * Only the context from the first call is kept; later callers get the same instance whatever
     * context they pass.
     */
    public static XmppConnectTool getInstance(Context context) {
        if (xmppTool == null) {
            synchronized (XmppConnectTool.class) {
                if (xmppTool == null) {
                    xmppTool = new XmppConnectTool(context);
                }
            }
        }
        return xmppTool;
    }

    private void init() {
        host = DEFAULT_XMPP_HOST;
        port = DEFAULT_XMPP_PORT;
        serviceName = DEFAULT_XMPP_SERVERNAME;
    }

    /**
     * Builds a new connection only when con is null, which happens on first use or after
     * closeInvalidConnection.
     */
    private synchronized void openConnection() throws XMPPException {
        if (null == con) {
            init();
            con = new XMPPConnection(initConfiguration());
        }
    }

    private ConnectionConfiguration initConfiguration() throws XMPPException {
        AndroidConnectionConfiguration connConfig = new AndroidConnectionConfiguration(host,
                port, serviceName);
        connConfig.setSASLAuthenticationEnabled(true);// 支持SASL认证
        connConfig.setReconnectionAllowed(false);// 不需要重连
        connConfig.setCompressionEnabled(true);// 支持压缩
        // Login leaves the user offline, and LoginTask sends the available presence itself after
        // authentication.
        connConfig.setSendPresence(false);
        // 向服务器发送状态（可以是在线、忙碌、离开等，在你的好友列表中判断你是否正常连接），但有时并不想让其他人知道已经上线的情况下执行登录操作，
        // 这时setSendPresence(boolean sendPresence)方法就能帮助你了。当其为false时，你的在线状态在你登录服务器时将会保持离线。
        connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);// 安全模式设置为必须
        // These setup calls and the process-wide IPv4 properties run each time a new configuration
        // is built.
        InitStaticCode.initStaticCode(context);// 初始化静态代码块
        ConfigureProviderManager.configureProviderManager();// 初始化配置提供管理器
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("java.net.preferIPv6Addresses", "false");
        return connConfig;
    }

    public synchronized XMPPConnection getConnection() throws XMPPException {
        openConnection();
        // Without a network it returns the unconnected connection and makes no attempt to connect.
        if (NetWorkUtils.hasNet(context) && !con.isConnected()) {
            con.connect();
        }
        return con;
    }

    /**
     * Keeps con, so a later getConnection reconnects the same object.
     */
    public void closeConnection() {
        if (con != null) {
            Presence presence = new Presence(Presence.Type.unavailable);
            con.disconnect(presence);
        }
        chatManager = null;
        accountManager = null;
    }

    public void closeInvalidConnection() {
        closeConnection();
        con = null;
    }

    public boolean isXmppLogin() {
        return NetWorkUtils.hasNet(context) && con != null && con.isConnected() && con.isAuthenticated();
    }

    public boolean isNeedLogin() {
        // Not the exact opposite of isXmppLogin, because both methods return false when there is
        // no network.
        return NetWorkUtils.hasNet(context) && (con == null || !con.isConnected() || !con.isAuthenticated());
    }

    public boolean isXmppConnect() {
        return con != null && con.isConnected();
    }

    public AccountManager getAccountManager() {
        if (accountManager == null && isXmppLogin()) {
            try {
                accountManager = getConnection().getAccountManager();
            } catch (XMPPException e) {
                e.printStackTrace();
                return null;
            }
        }
        // The cached account manager is handed out only while logged in, whereas getChatManager
        // returns its cached value whatever the state.
        return isXmppLogin() ? accountManager : null;
    }

    public ChatManager getChatManager() {
        if (chatManager == null && isXmppLogin()) {
            try {
                chatManager = getConnection().getChatManager();
            } catch (XMPPException e) {
                e.printStackTrace();
                return null;
            }
        }
        return chatManager;
    }

    /**
     * 获取xmpp服务器时间
     *
     * @throws org.jivesoftware.smack.XMPPException
     */
    public long getServerTime() throws XMPPException {
        Time request = new Time();
        request.setType(IQ.Type.GET);
        // An IQ with no recipient is addressed to the user's own server.
        request.setTo(null);
        if (isXmppConnect()) {
            PacketCollector collector = getConnection().createPacketCollector(
                    new PacketIDFilter(request.getPacketID()));
            getConnection().sendPacket(request);
            // Waits up to 50000 ms for the reply with the matching packet ID, then cancels the
            // collector to stop collecting.
            IQ response = (IQ) collector.nextResult(50000);
            collector.cancel();
            if (response != null && response.getType() == IQ.Type.RESULT) {
                Time resp = (Time) response;
                return resp.getTime().getTime();
            }
        }
        // Returns the device clock in epoch milliseconds when not connected, on timeout, or when
        // the reply is not a RESULT.
        return new Date().getTime();
    }
}
