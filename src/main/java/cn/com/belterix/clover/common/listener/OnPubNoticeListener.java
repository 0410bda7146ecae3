/*
 * A single no-argument callback raised after a notice is published.
 */
package cn.com.belterix.clover.common.listener;

/**
 * Told when a notice has been published, so the screen showing notices can refresh.
 */
public interface OnPubNoticeListener {

	void onPub();
}
