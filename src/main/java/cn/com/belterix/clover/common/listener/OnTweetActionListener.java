/*
 * Callbacks a tweet list item raises to its host screen. Play, pause, gallery and vote actions
 * pass the item with its list position, while link and file actions pass only the attachment.
 */
package cn.com.belterix.clover.common.listener;

import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.tweet.entity.Attachment;

/**
 * Actions on an item of a tweet list; position is the item's position in the list.
 */
public interface OnTweetActionListener {

	void onTweetClicked(TweetItem item, int position);

	void onStartPlayButtonClicked(TweetItem item, int position);

	void onPauseButtonClicked(TweetItem item, int position);

	void onPlayButtonClicked(TweetItem item, int position);

	void onLinkButtonClicked(Attachment item);

	void onFileButtonClicked(Attachment item);

	/**
	 * @param position index of the tapped picture among the tweet's pictures
	 */
	void onGalleryItemClicked(int position, TweetItem item);

	void onOperationsShow(TweetItem item, int position);

	void onVoteButtonClicked(String oldId, String newId, TweetItem newTweetItem, int position);
}
