/*
 * A checked exception that carries only a message string.
 */
package cn.com.belterix.tweet.exception;

/**
 * Error reported by the tweet service (feeds, sift filters, channels).
 */
public class TweetException extends Exception {

    /**
     * Fixed so serialized instances of this exception stay readable after compatible changes.
     */
    private static final long serialVersionUID = 1L;

    public TweetException(String message) {
        super(message);
    }
}
