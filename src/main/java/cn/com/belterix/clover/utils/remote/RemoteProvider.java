/*
 * Keeps the jobs that RemoteManagerImpl has started and not yet removed. Every access locks the
 * list, because pool threads and the main thread both reach it. find prevents the same file and
 * action from being queued twice, both for new transfers and for loadOldDownloads. Readers get a
 * copy, so they can iterate while jobs come and go.
 */
package cn.com.belterix.clover.utils.remote;

import cn.com.belterix.clover.manager.dto.ClassFileDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * The RemoteManager's transfers: those queued or running now, and those of an earlier run
 * (stored through RemoteDb) to take up again.
 */
public class RemoteProvider {

    private final RemoteManagerImpl manager;
    private final List<RemoteJob> queued = new ArrayList<RemoteJob>();

    RemoteProvider(RemoteManagerImpl manager) {
        this.manager = manager;
    }

    /**
     * Starts again the current user's transfers that had not finished when the app last ran.
     */
    public void loadOldDownloads() {
        ArrayList<RemoteJob> stored = manager.getRemoteDb().getAllRemoteJobs();
        if (stored == null) {
            return;
        }
        for (RemoteJob job : stored) {
            // Only stored jobs whose status is 0 and that are not queued yet are started, so a
            // second call starts nothing already running.
            if (job.getClassFile().getStatus() == 0 && find(job.getClassFile(), job.getAction()) == null) {
                manager.start(job);
            }
        }
    }

    /**
     * A copy of the transfers queued or running now.
     */
    public List<RemoteJob> getQueuedRemotes() {
        synchronized (queued) {
            // The copy lets callers iterate without the lock while jobs are added or removed.
            return new ArrayList<RemoteJob>(queued);
        }
    }

    void add(RemoteJob job) {
        synchronized (queued) {
            queued.add(job);
        }
    }

    boolean remove(RemoteJob job) {
        synchronized (queued) {
            return queued.remove(job);
        }
    }

    boolean contains(RemoteJob job) {
        synchronized (queued) {
            return queued.contains(job);
        }
    }

    /**
     * The queued transfer of the same file in the same direction, or null.
     */
    RemoteJob find(ClassFileDTO dto, String action) {
        synchronized (queued) {
            for (RemoteJob q : queued) {
                // Files are compared with ClassFileDTO.equals. String.valueOf turns a null action
                // into "null", so two null actions match and no NullPointerException occurs.
                if (q.getClassFile().equals(dto) && String.valueOf(q.getAction()).equals(String.valueOf(action))) {
                    return q;
                }
            }
        }
        return null;
    }
}
