/*
 * Two calls that open and close one progress display per task run.
 */
package cn.com.belterix.clover.album.task;

/**
 * Progress hook of a BaseTask: shown before the work starts, closed when it ends or fails.
 */
public interface FeedListener {

	void showProgress();

	void close();
}
