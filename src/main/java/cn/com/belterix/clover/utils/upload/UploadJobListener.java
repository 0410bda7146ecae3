/*
 * For each UploadJob.start call, uploadTaskStarted comes first, then exactly one of ended, error
 * or canceled.
 */
package cn.com.belterix.clover.utils.upload;

/**
 * Told by an UploadJob how its upload goes; called on the thread that runs it.
 */
public interface UploadJobListener<T> {

    void uploadTaskStarted(UploadJob<T> job);

    void uploadTaskOccuredErr(UploadJob<T> job, Exception e);

    void uploadTaskEnded(UploadJob<T> job);

    void uploadTaskCanceled(UploadJob<T> job);
}
