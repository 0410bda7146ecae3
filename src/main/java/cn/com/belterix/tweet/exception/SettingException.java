/*
 * A checked exception that carries only a message string.
 */
package cn.com.belterix.tweet.exception;

/**
 * Error reported by the setting service (privacy settings).
 */
public class SettingException extends Exception {

    /**
     * Fixed so serialized instances of this exception stay readable after compatible changes.
     */
    private static final long serialVersionUID = 1L;

    public SettingException(String message) {
        super(message);
    }
}
