/*
 * Holds one comment as plain text fields with getters and setters. The ids are Strings and the
 * time is in seconds. avatar has only a setter.
 */
package cn.com.belterix.tweet.entity;

import java.io.Serializable;

/**
 * A comment of a tweet, or a reply to another comment (parentId).
 */
public class TweetComment implements Serializable {

    /**
     * Fixed so serialized comments stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Identifiers are Strings, so they are compared with equals, not ==.
     */
    private String id;
    private String tweetId;
    private String parentId;
    private String content;
    /** the commenter */
    private String uid;
    private String name;
    /** name of the user replied to */
    private String replyName;
    private String avatar;
    /** seconds since the epoch */
    private long dateline;

    /**
     * Empty public constructor, so a comment is built blank and filled through the setters.
     */
    public TweetComment() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTweetId() {
        return tweetId;
    }

    public void setTweetId(String tweetId) {
        this.tweetId = tweetId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReplyName() {
        return replyName;
    }

    public void setReplyName(String replyName) {
        this.replyName = replyName;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }
}
