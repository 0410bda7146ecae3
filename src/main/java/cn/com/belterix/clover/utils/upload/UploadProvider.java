/*
 * Keeps the shared list of upload jobs and mirrors each job's data in the clover database through
 * DbUtils. queueUploadJob lists and stores a job, loadCompleted drops both, loadFailed keeps the
 * job listed, and loadOldDownloads rebuilds jobs from stored rows. The list is copy-on-write, so
 * readers can iterate while other threads change it.
 */
package cn.com.belterix.clover.utils.upload;

import android.content.Context;

import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbManager;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.util.LogUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The uploads that wait, run or failed. The data of each is kept in the clover database from the
 * moment it runs until it is sent, so an unsent one (a draft) is back after a restart.
 */
public class UploadProvider<T> {

    private final Context context;
    private final Class<T> type;
    private final List<UploadJob<T>> jobs = new CopyOnWriteArrayList<UploadJob<T>>();

    public UploadProvider(Context context, Class<T> type) {
        this.context = context;
        this.type = type;
    }

    /**
     * The live list (UploadService adds the jobs it is given).
     */
    public List<UploadJob<T>> getUploadAndWaitingJobs() {
        return jobs;
    }

    /**
     * Takes the job on to run now; false when it is cancelled or an equal job is running. A job
     * equal to a listed one takes its place (and its listener when it has none).
     */
    public boolean queueUploadJob(UploadJob<T> job) {
        if (job.isCancel()) {
            return false;
        }
        // The lock makes the indexOf step and the add or set that follows it atomic among
        // queueUploadJob calls.
        synchronized (jobs) {
            int index = jobs.indexOf(job);
            if (index < 0) {
                jobs.add(job);
            } else {
                UploadJob<T> listed = jobs.get(index);
                // The same instance is already listed, so nothing is swapped and only the save
                // below runs.
                if (listed != job) {
                    // An equal job that is still sending is never replaced in the middle of its
                    // upload.
                    if (listed.getStatus() == OperatingStatus.RUNNING) {
                        return false;
                    }
                    if (job.getListener() == null) {
                        // For example, a retry job built without a listener takes over the
                        // listener of the failed job it replaces.
                        job.setListener(listed.getListener());
                    }
                    jobs.set(index, job);
                }
            }
        }
        try {
            // The save happens outside the lock. A failed save is only logged, and the job still
            // counts as queued.
            db().saveOrUpdate(job.getData());
        } catch (DbException e) {
            LogUtils.e("upload not kept as a draft: " + e.getMessage());
        }
        return true;
    }

    /**
     * The job stays listed (and its data stored) as a failed one.
     */
    public void loadFailed(Exception e, UploadJob<T> job) {
        LogUtils.w("upload failed: " + (e == null ? null : e.getMessage()));
        // contains uses data equality, so a failed job is added back only when no job with equal
        // data is listed.
        if (!jobs.contains(job)) {
            jobs.add(job);
        }
    }

    /**
     * The job is done: off the list and out of the database.
     */
    public void loadCompleted(UploadJob<T> job) {
        // remove also uses data equality, so it drops the first listed job with equal data.
        jobs.remove(job);
        try {
            db().delete(job.getData());
        } catch (DbException e) {
            LogUtils.e("sent upload not removed: " + e.getMessage());
        }
    }

    /**
     * Lists the uploads stored by an earlier run that were never sent.
     */
    public void loadOldDownloads() {
        List<T> stored;
        try {
            stored = db().findAll(type);
        } catch (DbException e) {
            LogUtils.e("stored uploads not read: " + e.getMessage());
            return;
        }
        for (T data : stored) {
            // Rebuilt jobs get startId -1 and no listener; data that is already listed is skipped.
            UploadJob<T> job = new UploadJob<T>(-1, data);
            if (!jobs.contains(job)) {
                jobs.add(job);
            }
        }
    }

    private DbUtils db() {
        return DbManager.getCloverDbUtils(context);
    }
}
