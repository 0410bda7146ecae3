/*
 * Applies a pushed comment or like to the matching tweet in AppContext's in-memory tweet list,
 * then has AppContext flush that list to its cache file. Both entry points first find the tweet by
 * feed id and stop silently when it is not cached. They then skip duplicates, update the list and
 * the count together, and flush last so the file matches memory.
 */
package cn.com.belterix.clover.model;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.entity.CommentExtra;
import cn.com.belterix.clover.entity.LikeUser;
import cn.com.belterix.clover.entity.PraiseExtra;
import cn.com.belterix.tweet.entity.TweetComment;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes pushed comments and likes into the cached tweets (AppContext's tweet list and its cache
 * file), for when no screen is there to take them.
 */
public class TweetModel {

    public TweetModel() {
    }

    /**
     * Adds the pushed comment to its tweet, when that tweet is cached and does not have the
     * comment yet; avatarUrl is the avatar shown with it.
     */
    public void refreshOCommentCache(CommentExtra extra, String avatarUrl) {
        if (extra == null)
            return;
        AppContext app = AppContext.getInstance();
        TweetItem item = findTweet(app, extra.getFeedId());
        if (item == null)
            return;
        List<TweetComment> comments = item.getTweetCommentItems();
        // The cached tweet may have no comment list, so one is created and attached to keep the
        // added comment.
        if (comments == null) {
            comments = new ArrayList<TweetComment>();
            item.setTweetCommentItems(comments);
        }
        // Duplicates are checked by comment id only. A comment pushed without an id is always
        // added, even if it repeats an earlier one.
        if (extra.getId() != null) {
            for (TweetComment c : comments) {
                if (extra.getId().equals(c.getId()))
                    return;
            }
        }
        TweetComment comment = new TweetComment();
        comment.setId(extra.getId());
        comment.setTweetId(extra.getFeedId());
        comment.setParentId(extra.getReplyId());
        comment.setContent(extra.getContent());
        comment.setUid(extra.getUid());
        comment.setName(extra.getName());
        comment.setReplyName(extra.getReplyName());
        comment.setAvatar(avatarUrl);
        comment.setDateline(extra.getDateline());
        comments.add(comment);
        // The count rises by one together with the list, so screens reading either one see the
        // same state.
        item.setCommentsCount(item.getCommentsCount() + 1);
        // The cache is flushed only after a change; the early returns above write nothing.
        app.flushTweetCache();
    }

    /**
     * Adds the liker to the front of its tweet's likers, when that tweet is cached and the user
     * is not among them yet. A like by the host marks the tweet as liked.
     */
    public void refreshOPraiseCache(PraiseExtra extra) {
        if (extra == null)
            return;
        AppContext app = AppContext.getInstance();
        TweetItem item = findTweet(app, extra.getFeedId());
        if (item == null)
            return;
        LikeUser user = new LikeUser(extra.getUid(), extra.getName(), extra.getRole());
        // Duplicate detection relies on LikeUser's equals. getLikeUsers never returns null, so no
        // list needs to be created here.
        if (item.getLikeUsers().contains(user))
            return;
        // Adding at index 0 keeps the likers newest first.
        item.getLikeUsers().add(0, user);
        item.setPraiseCount(item.getPraiseCount() + 1);
        // Only a like whose uid equals the host's id sets love; likes by others only raise the
        // count.
        if (extra.getUid() != null && extra.getUid().equals(app.getHost().getId()))
            item.setLove(true);
        app.flushTweetCache();
    }

    private TweetItem findTweet(AppContext app, String feedId) {
        if (feedId == null)
            return null;
        // A linear scan returns the first tweet with this id. A null feedId returns null before
        // the scan starts.
        for (TweetItem item : app.getTweetItems()) {
            if (feedId.equals(item.getId()))
                return item;
        }
        return null;
    }
}
