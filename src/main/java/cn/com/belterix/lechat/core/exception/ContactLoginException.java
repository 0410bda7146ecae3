package cn.com.belterix.lechat.core.exception;

import android.content.Context;

/**
 * Login rejected, or the server could not be reached while logging in.
 */
public class ContactLoginException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message is the string resource resId.
     */
    public ContactLoginException(Context context, int resId) {
        super(context.getString(resId));
    }

    public ContactLoginException(String message) {
        super(message);
    }
}
