/*
 * A checked exception whose message is either given directly or looked up as a string resource.
 */
package cn.com.belterix.tweet.exception;

import android.content.Context;

/**
 * Error reported by the tweet comment service.
 */
public class TweetCommentException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message is the string resource resId.
     */
    public TweetCommentException(int resId, Context context) {
        // Context.getString throws Resources.NotFoundException for an unknown id, so resId must be
        // a valid string resource.
        super(context.getString(resId));
    }

    public TweetCommentException(String message) {
        super(message);
    }
}
