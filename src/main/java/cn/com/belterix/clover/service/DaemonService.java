/*
 * Relaunches the message service whenever it may be needed: on every start command, and on each
 * connectivity broadcast that finds a network but no XMPP login. The receiver lives from onCreate
 * to onDestroy. keepChatConnected does nothing unless the application object exists and a user is
 * logged in.
 */
package cn.com.belterix.clover.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.service.xmpp.XmppConnectTool;
import cn.com.belterix.clover.utils.NetWorkUtils;

/**
 * Keeps the chat connected while a user is logged in (Main starts it): every start, and every time
 * the network comes back while the chat is not logged in, it starts the message service, which
 * logs in.
 */
public class DaemonService extends Service {

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity changes are also broadcast when the network goes away; only a change
            // that leaves a network and no login acts.
            if (NetWorkUtils.hasNet(context) && !XmppConnectTool.getInstance(context).isXmppLogin()) {
                keepChatConnected();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        keepChatConnected();
        // START_STICKY has the system restart the service after its process is killed; the intent
        // is never read, so a null restart intent works the same.
        return START_STICKY;
    }

    private void keepChatConnected() {
        AppContext app = AppContext.getInstance();
        if (app != null && app.isLogin()) {
            app.startMessageService();
        }
    }

    @Override
    public void onDestroy() {
        // This pairs with the registration in onCreate; a receiver left registered past onDestroy
        // would leak.
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }
}
