/*
 * Implements FeedListener with a LoadingWindow tied to the anchor view: showProgress creates it
 * lazily and shows it, and close dismisses it if it was ever created.
 */
package cn.com.belterix.clover.album.task;

import android.view.View;

import com.elrazo.multiselectalbum.LoadingWindow;

/**
 * Shows the loading popup on the window of the given view while a task runs.
 */
public class DefaultFeedListener implements FeedListener {

	private View anchor;
	private LoadingWindow mLoading;

	public DefaultFeedListener(View anchor) {
		this.anchor = anchor;
	}

	@Override
	public void showProgress() {
		// Created on first use, so one listener can serve several tasks in turn.
		if (mLoading == null) {
			mLoading = new LoadingWindow(anchor.getContext(), anchor);
		}
		mLoading.show();
	}

	@Override
	public void close() {
		// A close before any showProgress does nothing.
		if (mLoading != null) {
			mLoading.dismiss();
		}
	}

}
