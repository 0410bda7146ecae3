/*
 * Holds the success flag and message of that reply, with message null when the reply lacks it.
 */
package cn.com.belterix.clover.album.model;

/**
 * Reply of an upload of pictures to a group album.
 */
public class GroupNoticePubModel {

    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
