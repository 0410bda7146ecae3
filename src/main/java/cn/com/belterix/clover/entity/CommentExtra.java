/*
 * A bean with getters only, describing one pushed comment. Fields that are never filled stay null,
 * and dateline stays 0.
 */
package cn.com.belterix.clover.entity;

/**
 * Extras of a new-comment push: the comment and the tweet (feed) it belongs to.
 */
public class CommentExtra {

    /** id of the commented tweet */
    private String feedId;
    /** id of the comment */
    private String id;
    private String content;
    /** commenter */
    private String uid;
    private String name;
    /** comment replied to, when the comment is a reply */
    private String replyId;
    private String replyName;
    /** seconds since the epoch */
    private long dateline;

    public String getFeedId() {
        return feedId;
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getReplyId() {
        return replyId;
    }

    public String getReplyName() {
        return replyName;
    }

    public long getDateline() {
        return dateline;
    }
}
