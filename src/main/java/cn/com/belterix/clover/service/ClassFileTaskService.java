/*
 * Binds queued transfers to this service so that it runs as long as they do. Each start command
 * claims the still-unbound RemoteJobs with its start id. remoteJobDone unbinds a finished job and
 * stops the service once the provider's queue is empty.
 */
package cn.com.belterix.clover.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.utils.remote.RemoteJob;
import cn.com.belterix.clover.utils.remote.RemoteManager;

import java.util.List;

/**
 * Keeps the process alive while the RemoteManager's transfers run: each start takes on the queued
 * transfers (RemoteJob.service, with this start's id), and the service stops once none is left.
 */
public class ClassFileTaskService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RemoteManager manager = AppContext.getInstance().getRemoteManager();
        List<RemoteJob> queued = manager.getRemoteProvider().getQueuedRemotes();
        if (queued.isEmpty()) {
            // stopSelf(startId) ends the service only if no later start has arrived, so a start
            // racing with a new transfer does not stop it.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        for (RemoteJob job : queued) {
            // Jobs already bound keep their service and their original start id.
            if (job.getService() == null) {
                job.setService(this);
                job.setStartId(startId);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A transfer of this service ended (RemoteManagerImpl calls it on the main thread).
     */
    public void remoteJobDone(RemoteJob job) {
        job.setService(null);
        if (AppContext.getInstance().getRemoteManager().getRemoteProvider().getQueuedRemotes().isEmpty()) {
            // The plain stopSelf() here, unlike the start-id form above, ends the service even if
            // later starts were made.
            stopSelf();
        }
    }
}
