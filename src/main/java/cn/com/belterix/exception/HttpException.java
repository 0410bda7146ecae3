package cn.com.belterix.exception;

import android.content.Context;

/**
 * Failure of an HTTP call to the school server: no connection, an error status, or a reply that
 * cannot be read.
 */
public class HttpException extends Exception {

    private static final long serialVersionUID = 1L;

    public HttpException(String message) {
        super(message);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message is the string resource resId.
     */
    public HttpException(int resId, Context context) {
        super(context.getString(resId));
    }
}
