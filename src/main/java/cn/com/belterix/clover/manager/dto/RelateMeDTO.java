/*
 * Read-only notification row filled from the reply by field, with no setters. Rows are neither
 * merged nor compared here, since equals is not overridden.
 */
package cn.com.belterix.clover.manager.dto;

/**
 * One "related to me" row: a comment, like or mention (type) by a user (uid, name) on a tweet
 * (feedId, feedType).
 */
public class RelateMeDTO {

    private String id;
    private String feedId;
    private String feedType;
    /** "comment", "like" or "at" */
    private String type;
    private String uid;
    private String name;
    private String role;
    private String content;
    private String feedContent;
    /** seconds since the epoch */
    private long dateline;

    public String getId() {
        return id;
    }

    public String getFeedId() {
        return feedId;
    }

    public String getFeedType() {
        return feedType;
    }

    /**
     * One of three exact strings. Compare with the constant on the left so that a null type gives
     * false instead of throwing.
     */
    public String getType() {
        return type;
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

    public String getContent() {
        return content;
    }

    public String getFeedContent() {
        return feedContent;
    }

    /**
     * In seconds, so multiply by 1000 before passing it to java.util.Date, which takes
     * milliseconds. For example, 1500000000 becomes 1500000000000.
     */
    public long getDateline() {
        return dateline;
    }
}
