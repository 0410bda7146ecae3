/*
 * Exposes only the provider that lists the jobs and stores their data.
 */
package cn.com.belterix.clover.utils.upload;

/**
 * Uploads of one kind of data (tweets) that UploadService runs.
 */
public interface UploadManager<T> {

    UploadProvider<T> getUploadJobProvider();
}
