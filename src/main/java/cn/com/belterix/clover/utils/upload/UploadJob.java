/*
 * Wraps one piece of upload data with a cancel flag, a status and an in-process listener. start
 * drives the upload through an UploadTweetTask and turns its outcome into a status and one
 * listener call. Identity rests on the data alone, so UploadProvider finds and replaces jobs by
 * their data.
 */
package cn.com.belterix.clover.utils.upload;

import java.io.Serializable;

/**
 * One upload of data (a tweet), as UploadService runs it; two jobs of equal data are the same
 * job. The listener stays with the job in this process only.
 */
public class UploadJob<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept for the caller but plays no part in equality.
     */
    private final int startId;
    private final T data;
    /**
     * Both fields are volatile, so another thread sees cancel() and status changes without
     * locking.
     */
    private volatile boolean cancel;
    private volatile OperatingStatus status = OperatingStatus.PENDING;
    /**
     * transient: after deserialisation the listener is null, which start checks before every call.
     */
    private transient UploadJobListener<T> listener;

    public UploadJob(int startId, T data) {
        this.startId = startId;
        this.data = data;
    }

    public int getStartId() {
        return startId;
    }

    public T getData() {
        return data;
    }

    public boolean isCancel() {
        return cancel;
    }

    /**
     * A waiting job will not run; a running one stops sending.
     */
    public void cancel() {
        cancel = true;
    }

    /**
     * PENDING until it runs, then RUNNING, FINISHED or ERRED.
     */
    public OperatingStatus getStatus() {
        return status;
    }

    public UploadJobListener<T> getListener() {
        return listener;
    }

    public void setListener(UploadJobListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Runs the upload on the calling thread and tells the listener how it went.
     */
    public void start(UploadTweetTask task) {
        status = OperatingStatus.RUNNING;
        if (listener != null) {
            listener.uploadTaskStarted(this);
        }
        Exception error = null;
        try {
            task.upload();
        } catch (Exception e) {
            error = e;
        }
        // A cancelled upload may end in an error of its own; it counts as cancelled.
        if (cancel) {
            // Cancel is checked before the error. Status leaves RUNNING, so UploadProvider will
            // let an equal new job replace this one.
            status = OperatingStatus.PENDING;
            if (listener != null) {
                listener.uploadTaskCanceled(this);
            }
        } else if (error != null) {
            status = OperatingStatus.ERRED;
            if (listener != null) {
                listener.uploadTaskOccuredErr(this, error);
            }
        } else {
            status = OperatingStatus.FINISHED;
            if (listener != null) {
                listener.uploadTaskEnded(this);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UploadJob)) {
            return false;
        }
        Object other = ((UploadJob<?>) o).data;
        // Equality follows data.equals only. For example, two jobs with different startIds but
        // equal tweets are equal, which matches hashCode below.
        return data == null ? other == null : data.equals(other);
    }

    @Override
    public int hashCode() {
        return data == null ? 0 : data.hashCode();
    }
}
