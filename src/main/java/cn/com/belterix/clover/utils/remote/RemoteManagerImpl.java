/*
 * remoteLoad and RemoteProvider.loadOldDownloads both pass jobs to start, which queues each one in
 * the provider and runs it on the pool. A job calls back on its worker thread. Each callback
 * writes the state to RemoteDb there and posts the observer calls to the main thread. A job leaves
 * the queue only in done, after two main-thread posts, and that removal lets the broadcast and the
 * service callback happen at most once per job.
 */
package cn.com.belterix.clover.utils.remote;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.com.belterix.clover.manager.dto.ClassFileDTO;
import cn.com.belterix.clover.service.ClassFileTaskService;
import cn.com.belterix.clover.utils.NativeUtils;
import cn.com.belterix.clover.utils.upload.OperatingStatus;
import cn.com.belterix.clover.view.TaResourcesView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the transfers (RemoteJob: DownloadTask or UploadTask) three at a time, keeps their stored
 * state (RemoteDb) up to date and tells the observers. ClassFileTaskService keeps the process
 * alive while transfers run. A failed or cancelled transfer is announced with
 * TaResourcesView.CLASS_FILE_BROADCAST_ACTION (extra TaResourcesView.ID, the file's id).
 */
public class RemoteManagerImpl implements RemoteManager, RemoteJobListener {

    private final Context context;
    private RemoteDb remoteDb;
    private final RemoteProvider provider = new RemoteProvider(this);
    /**
     * Observers may register or deregister while notifyObservers is iterating, without a
     * ConcurrentModificationException.
     */
    private final List<RemotoObserver> observers = new CopyOnWriteArrayList<RemotoObserver>();
    /**
     * At most three transfers run at once; further jobs wait in the pool but already count as
     * queued in the provider.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Runnables posted here run on the main thread, whichever pool thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public RemoteManagerImpl(Context context) {
        this.context = context;
    }

    /**
     * Created lazily under the lock, so all pool threads share a single RemoteAuthDbImpl.
     */
    synchronized RemoteDb getRemoteDb() {
        if (remoteDb == null) {
            remoteDb = new RemoteAuthDbImpl(context);
        }
        return remoteDb;
    }

    @Override
    public void remoteLoad(ClassFileDTO dto) {
        // Duplicates are matched by file and action, so one file may be downloading and uploading
        // at the same time.
        if (provider.find(dto, dto.getAction()) != null) {
            return;
        }
        // The current host's id is set before storing, so the stored record counts among this
        // user's transfers.
        dto.setUid(NativeUtils.getInstance(context).getHost().getId());
        getRemoteDb().addToLibrary(dto);
        start(new RemoteJob(RemoteJob.CLASS_FILE_MODE, dto));
    }

    /**
     * Queues the transfer and runs it.
     */
    void start(RemoteJob job) {
        job.setListener(this);
        // The job is queued before it runs, so it is already in the provider when its first
        // callback arrives; remoteTaskErro ignores jobs that are not queued.
        provider.add(job);
        job.executeOnExecutor(executor);
        // Called for every job; a service that is already running only receives another start
        // command.
        context.startService(new Intent(context, ClassFileTaskService.class));
        // Unlike the other statuses, PENDING is sent on the caller's thread and not posted.
        notifyObservers(OperatingStatus.PENDING);
    }

    @Override
    public void registerRemoteObserver(RemotoObserver observer) {
        // An observer added twice is kept once, so it hears each change once.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    @Override
    public void deregisterRemoteObserver(RemotoObserver observer) {
        observers.remove(observer);
    }

    @Override
    public ArrayList<RemoteJob> getQueuedRemotes(int modelId) {
        ArrayList<RemoteJob> jobs = new ArrayList<RemoteJob>();
        for (RemoteJob job : provider.getQueuedRemotes()) {
            if (job.getClassFile().getModelId() == modelId) {
                jobs.add(job);
            }
        }
        return jobs;
    }

    @Override
    public void deleteRemote(RemoteJob job) {
        // Only a job that is still queued gets cancelled, but the stored record is removed and
        // done runs either way; for a job no longer queued, done only notifies the observers.
        if (provider.contains(job)) {
            job.cancel(true);
        }
        getRemoteDb().remove(job);
        // A delete is reported as ERRED and broadcast, exactly like a failure.
        done(job, OperatingStatus.ERRED, true);
    }

    @Override
    public void notifyObservers(OperatingStatus status) {
        for (RemotoObserver observer : observers) {
            observer.onRemoteStatusChanged(this, status);
        }
    }

    @Override
    public RemoteProvider getRemoteProvider() {
        return provider;
    }

    @Override
    public void remoteTaskStarted(RemoteJob job) {
        // Runs on the job's thread: the stored state is written here, and only the observer call
        // moves to the main thread.
        getRemoteDb().setStatus(job.getClassFile(), State.RUNNING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyObservers(OperatingStatus.RUNNING);
            }
        });
    }

    @Override
    public void remoteTaskEnded(RemoteJob job) {
        // A cancelled job is never stored as finished.
        if (job.isCancel()) {
            return;
        }
        // Progress is forced to 100, so the observers' first call from done shows a complete
        // transfer.
        job.setProgress(100);
        getRemoteDb().setStatus(job.getClassFile(), State.FINISHED);
        done(job, OperatingStatus.FINISHED, false);
    }

    @Override
    public void remoteTaskCanceled(RemoteJob job) {
        // When deleteRemote caused the cancel, the delete runs a second time; that second done
        // finds the job already removed and only notifies the observers again.
        deleteRemote(job);
    }

    @Override
    public void remoteTaskErro(RemoteJob job) {
        // A cancelled transfer may still fail on its way out; it is already forgotten.
        if (job.isCancel() || !provider.contains(job)) {
            return;
        }
        getRemoteDb().setStatus(job.getClassFile(), State.ERRO);
        done(job, OperatingStatus.ERRED, true);
    }

    /**
     * On the main thread: the observers are told while the job is still queued (its final
     * progress readable), then it leaves the queue.
     */
    private void done(final RemoteJob job, final OperatingStatus status, final boolean announce) {
        // In two steps: the first notification runs while the job is still queued, so observers
        // can read its final state. The inner post runs after whatever is already waiting on the
        // main thread; it removes the job and notifies again, so observers then see it gone.
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyObservers(status);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // False means an earlier done already removed the job, which keeps the
                        // broadcast and remoteJobDone to one per job.
                        if (!provider.remove(job)) {
                            return;
                        }
                        if (announce) {
                            Intent intent = new Intent(TaResourcesView.CLASS_FILE_BROADCAST_ACTION);
                            intent.putExtra(TaResourcesView.ID, job.getClassFile().getId());
                            // setPackage delivers the broadcast only to this app's own receivers.
                            intent.setPackage(context.getPackageName());
                            context.sendBroadcast(intent);
                        }
                        if (job.getService() != null) {
                            job.getService().remoteJobDone(job);
                        }
                        notifyObservers(status);
                    }
                });
            }
        });
    }
}
