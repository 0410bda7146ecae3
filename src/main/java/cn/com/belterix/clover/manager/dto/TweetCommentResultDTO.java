/*
 * Parsed publish reply; a missing success reads as false, and getComment gives null when the reply
 * has no comment.
 */
package cn.com.belterix.clover.manager.dto;

/**
 * Reply of publishing a comment: the new comment on success.
 */
public class TweetCommentResultDTO {

    private boolean success;
    private String message;
    private TweetCommentDTO comment;

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public TweetCommentDTO getComment() {
        return comment;
    }
}
