/*
 * Parsed through HonourWallBuilder for HonourWallTask; each of the two lists is null when its key
 * is absent from the reply, and success is then false unless given.
 */
package cn.com.belterix.clover.album.model;

import java.util.List;

/**
 * A user's honour wall: the honours earned (get) and those not yet earned (no).
 */
public class HonourWallModle {

    private boolean success;
    private String message;
    private List<ProfileHonourModle> get;
    private List<ProfileHonourModle> no;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<ProfileHonourModle> getGet() {
        return get;
    }

    public List<ProfileHonourModle> getNo() {
        return no;
    }
}
