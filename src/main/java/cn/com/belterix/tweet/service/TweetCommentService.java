/*
 * Comment operations, with server failures split from comment-level errors. Listing fills a
 * caller-owned Pager in place rather than returning a list, so the caller keeps the page position
 * between calls.
 */
package cn.com.belterix.tweet.service;

import android.content.Context;

import cn.com.belterix.clover.utils.Pager;
import cn.com.belterix.exception.HttpException;
import cn.com.belterix.tweet.entity.TweetComment;
import cn.com.belterix.tweet.exception.TweetCommentException;

/**
 * 动态评论
 */
public interface TweetCommentService {

	/**
	 * Takes the whole TweetComment, not just its id, plus the acting user's id; it returns
	 * nothing, so failure is reported only through the two exceptions.
	 */
	void deleteTweetComment(String userId, TweetComment tweetComment, Context context)
			throws HttpException, TweetCommentException;

	/**
	 * Fills the pager's content with the comments of its current page.
	 */
	void loadTweetComments(String userId, String tweetId, Pager<TweetComment> pager, Context context)
			throws HttpException, TweetCommentException;

	/**
	 * Returns the id of the new comment.
	 */
	String publishComment(String userId, TweetComment comment) throws HttpException, TweetCommentException;
}
