/*
 * Parsed comment whose toTweetComment copies every field one-to-one into a TweetComment entity;
 * only id has a getter, so other code reads the rest through the entity.
 */
package cn.com.belterix.clover.manager.dto;

import cn.com.belterix.tweet.entity.TweetComment;

/**
 * A comment of a tweet as the server sends it.
 */
public class TweetCommentDTO {

    private String id;
    private String tweetId;
    /** comment replied to, when the comment is a reply */
    private String parentId;
    private String content;
    private String uid;
    private String name;
    private String replyName;
    private String avatar;
    /** seconds since the epoch */
    private long dateline;

    public String getId() {
        return id;
    }

    public TweetComment toTweetComment() {
        // Nothing is converted on the way: dateline stays in seconds and a null parentId stays
        // null, so a new field has to be copied here too to reach the entity.
        TweetComment comment = new TweetComment();
        comment.setId(id);
        comment.setTweetId(tweetId);
        comment.setParentId(parentId);
        comment.setContent(content);
        comment.setUid(uid);
        comment.setName(name);
        comment.setReplyName(replyName);
        comment.setAvatar(avatar);
        comment.setDateline(dateline);
        return comment;
    }
}
