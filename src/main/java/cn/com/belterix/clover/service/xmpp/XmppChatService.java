/*
 * Runs XmppService as a started service with a static handle: onCreate and onDestroy set and clear
 * instance. Each start queues a LoginTask on the service's LoginTrack, which drops it if one is
 * already waiting.
 */
package cn.com.belterix.clover.service.xmpp;

import android.content.Intent;
import android.text.TextUtils;

import cn.com.belterix.clover.utils.NativeUtils;

/**
 * The chat service AppContext.startMessageService starts (and the relogin paths of Main stop):
 * each start queues a login of the current user, after which LoginTask puts the listeners on.
 */
public class XmppChatService extends XmppService {

    private static volatile XmppChatService instance;

    /**
     * The running service; null while it is not running.
     */
    public static XmppChatService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without a user there is nobody to log in.
        if (TextUtils.isEmpty(NativeUtils.getInstance(this).getHost().getId())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        getLoginTrack().addTask(new LoginTask(this));
        // After a kill, the system restarts the service with a null intent; the intent is not
        // read, so the restart queues a login again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }
}
