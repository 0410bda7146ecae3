/*
 * A success and message pair with getters only; success reads false and message null when they are
 * never filled.
 */
package cn.com.belterix.clover.entity;

/**
 * Generic success/message reply of the registration checks (mobile, user name, captcha).
 */
public class Result {

    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
