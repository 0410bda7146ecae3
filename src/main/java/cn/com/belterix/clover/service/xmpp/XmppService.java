/*
 * Keeps the XMPP helpers alive for as long as the service runs. onCreate makes one LoginTrack and
 * one ListenerManager, and other code reaches them through the getters. onDestroy shuts the login
 * queue and removes every listener before the superclass call. getConnection hands out the shared
 * XmppConnectTool's connection only while it reports itself connected, and turns both a closed
 * connection and an XMPPException into null.
 */
package cn.com.belterix.clover.service.xmpp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * The background service that owns the XMPP session: the queue of login attempts (LoginTask) and
 * the listeners on the connection.
 */
public class XmppService extends Service {

    private LoginTrack loginTrack;
    private ListenerManager listenerManager;

    @Override
    public void onCreate() {
        super.onCreate();
        loginTrack = new LoginTrack();
        listenerManager = new ListenerManager(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so no client gets an interface to this service.
        return null;
    }

    public LoginTrack getLoginTrack() {
        return loginTrack;
    }

    public ListenerManager getListenerManager() {
        return listenerManager;
    }

    /**
     * The connection while it is open, else null; LoginTask opens it.
     */
    public XMPPConnection getConnection() {
        XmppConnectTool tool = XmppConnectTool.getInstance(this);
        if (!tool.isXmppConnect()) {
            return null;
        }
        try {
            return tool.getConnection();
        } catch (XMPPException e) {
            return null;
        }
    }

    @Override
    public void onDestroy() {
        loginTrack.shutdown();
        listenerManager.removeAllListener();
        super.onDestroy();
    }
}
