/*
 * A reply bean with getters only; success stays false and message null until filled through
 * reflection.
 */
package cn.com.belterix.clover.entity;

/**
 * Reply of a join-school request.
 */
public class JoinSchoolResult {

    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
