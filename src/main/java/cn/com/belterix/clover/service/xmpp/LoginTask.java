/*
 * Brings the app's single shared XMPP connection to a logged-in state and keeps it alive. run does
 * nothing without a network; when not logged in it shows a progress title and calls loginXmpp,
 * otherwise it reports SUCCESS, and it registers all listeners either way. loginXmpp logs in with
 * the host's id. After authentication it sends an available presence, sets up a PingManager whose
 * failure starts the reconnection thread, and starts the ping thread. Login failures either queue
 * a fresh LoginTask or start reconnection, depending on the exception message. Connection state
 * lives in the XmppConnectTool singleton, and status is published through LoginObservable.
 */
package cn.com.belterix.clover.service.xmpp;

import cn.com.belterix.clover.service.xmpp.thread.PingServerThread;
import cn.com.belterix.clover.service.xmpp.thread.ReconnectionThread;
import cn.com.belterix.clover.utils.NativeUtils;
import cn.com.belterix.clover.utils.NetWorkUtils;

import com.lidroid.xutils.util.LogUtils;
import com.melvirix.R;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;

public class LoginTask implements Runnable {
    private XmppService xmppService;
    /**
     * Stays null until initPingManager assigns it after a successful authentication;
     * startPingServerThread receives it only after that assignment.
     */
    private PingManager pm;
    /**
     * Created once per task and then reused, so the unregister-then-register pair in
     * initPingManager never leaves two copies of this listener on the manager.
     */
    private PingFailedListener pingFailedListener;

    public LoginTask(XmppService xmppService) {
        this.xmppService = xmppService;
    }

    @Override
    public void run() {
        if (!NetWorkUtils.hasNet(xmppService))
            return;// 无网络不执行相关操作
        // isXmppLogin is true only with a network and a connected, authenticated connection.
        if (!XmppConnectTool.getInstance(xmppService).isXmppLogin()) {
            NativeUtils.getInstance(xmppService).setConversationTitle(
                    xmppService.getString(R.string.login_progress));
            loginXmpp();
        } else {
            LoginObservable.getInstance().updateLoginStatus(LoginObservable.LoginStatus.SUCCESS);
        }
        // Runs on both branches, including after a failed login attempt, and the generic catch in
        // loginXmpp may already have called it.
        xmppService.getListenerManager().addAllListener();
    }

    private XMPPConnection loginXmpp() {
        XMPPConnection connection = null;
        LoginObservable.getInstance().updateLoginStatus(LoginObservable.LoginStatus.LOGINING);
        try {
            // Repeats run's check, so an already authenticated connection is reused and no second
            // login is sent.
            if (XmppConnectTool.getInstance(xmppService).isXmppLogin()) {
                LoginObservable.getInstance().updateLoginStatus(LoginObservable.LoginStatus.SUCCESS);
                connection = XmppConnectTool.getInstance(xmppService).getConnection();
            } else {
                // Creates the connection on first use and connects it only when a network is
                // present; a connect failure throws XMPPException into the catch below.
                XMPPConnection conn = XmppConnectTool.getInstance(xmppService).getConnection();
                LogUtils.e("Xmpp login!! ");
                if (null == conn) {
                    LoginObservable.getInstance().updateLoginStatus(LoginObservable.LoginStatus.FAIL);
                } else {
                    conn.login(NativeUtils.getInstance(xmppService).getHost().getId(),
                            XmppConnectTool.DEFAULT_XMPP_PSW, XmppConnectTool.XMPP_RESOURCE);
                    LogUtils.e("Xmpp Login success!!" + "{uid:"
                            + NativeUtils.getInstance(xmppService).getHost().getId() + "}");
                    // Presence and ping are set up only after authentication, otherwise the
                    // connection is returned while the status stays LOGINING.
                    if (conn.isAuthenticated()) {
                        LogUtils.e("Xmpp Authenticate success!!");
                        LoginObservable.getInstance().updateLoginStatus(LoginObservable.LoginStatus.SUCCESS);
                        sendAvailablePacket();
                        // Must run before startPingServerThread, which reads the pm field assigned
                        // here.
                        initPingManager();
                        startPingServerThread(pm);
                    }
                    connection = conn;
                }
            }
        } catch (XMPPException e) {
            LogUtils.w("Xmpp LoginTask XMPPException-->:" + e.toString());
            String msg = e.getMessage();

            // A message containing "401" re-queues a new LoginTask on the service's login track
            // instead of starting the reconnection thread.
            if (msg != null && msg.contains("401")) {
                xmppService.getLoginTrack().addTask(new LoginTask(xmppService));
            } else {
                startReconnectionThread();
            }
        } catch (Exception e) {
            LogUtils.w("Xmpp LoginTask Exception  -->:" + e.toString());
            String msg = e.getMessage();
            // This message counts as a successful login, but the code still goes on to register
            // listeners and start reconnection.
            if (msg != null && msg.contains("Already logged in to server")) {
                LoginObservable.getInstance().updateLoginStatus(LoginObservable.LoginStatus.SUCCESS);
            }
            xmppService.getListenerManager().addAllListener();
            startReconnectionThread();
        }

        // Null on every failure path; run does not use the returned value.
        return connection;
    }

    private void initPingManager() {
        // Takes the connection from the service rather than the conn that loginXmpp just
        // authenticated.
        pm = PingManager.getInstanceFor(xmppService.getConnection());
        pm.disablePingFloodProtection();
        pm.setPingMinimumInterval(100);
        pm.setPingIntervall(360);
        if (pingFailedListener == null) {
            pingFailedListener = new PingFailedListener() {
                @Override
                public void pingFailed() {
                    startReconnectionThread();
                }
            };
        }
        // Removing first keeps repeated calls from registering the same listener twice on this
        // manager.
        pm.unregisterPingFailedListener(pingFailedListener);
        pm.registerPingFailedListener(pingFailedListener);
    }

    private void sendAvailablePacket() {
        if (XmppConnectTool.getInstance(xmppService).isXmppLogin()) {
            xmppService.getConnection().sendPacket(new Presence(Presence.Type.available));
        }
    }

    /**
     * Both thread helpers lock the shared instance and start it only when it is not alive; the
     * reconnection helper hands out a new thread once the last has finished, while a finished
     * ping thread cannot be restarted, so start() on it would throw.
     */
    public void startReconnectionThread() {
        synchronized (getReconnection()) {
            if (!getReconnection().isAlive()) {
                getReconnection().setName("Xmpp Reconnection Thread");
                getReconnection().start();
            }
        }
    }

    private void startPingServerThread(final PingManager pm) {
        synchronized (getPingServerThread(pm)) {
            if (!getPingServerThread(pm).isAlive()) {
                getPingServerThread(pm).setName("pm sendserver ping Thread");
                getPingServerThread(pm).start();
            }
        }
    }

    private Thread getReconnection() {
        return ReconnectionThread.getInstance(xmppService);
    }

    private Thread getPingServerThread(final PingManager pm) {
        return PingServerThread.getInstance(pm);
    }

}
