/*
 * A bean with getters only; uid, name and role describe the liker. role is a String here, unlike
 * the int role in Account.
 */
package cn.com.belterix.clover.entity;

/**
 * Extras of a new-like push: who liked which tweet (feed).
 */
public class PraiseExtra {

    /** id of the liked tweet */
    private String feedId;
    private String uid;
    private String name;
    private String role;

    public String getFeedId() {
        return feedId;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }
}
