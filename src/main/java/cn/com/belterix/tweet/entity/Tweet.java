/*
 * Holds one pending post in database-friendly form: the post type is stored as the enum's name and
 * the picture list as one newline-joined string. getType and setType convert between TweetType and
 * that name. getPicturePaths and setPicturePaths convert between List and the joined text. Callers
 * must always go through the setters, because the getters hand back new objects rather than the
 * stored fields.
 */
package cn.com.belterix.tweet.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A post the user publishes (tweet, note, notice, homework or vote) while it waits to be
 * uploaded. It travels in intents and is kept in tb_tweet of the clover database (xUtils
 * DbUtils: plain fields are columns, "id" is the generated key), so its type and its picture
 * paths are stored as text.
 */
public class Tweet implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kind of post; the lower-case name is the type the server knows it by.
     */
    public enum TweetType {
        TWEET, NOTE, NOTICE, HOMEWORK, VOTE
    }

    /**
     * Stays 0 on a new post until a value is set, for example the key the database assigns.
     */
    private long id;
    /** the author */
    private String uid;
    /**
     * Holds TweetType.name(), the upper-case constant name such as "NOTE", not an enum value.
     */
    private String type;
    private String title;
    private String words;
    /** classes the post goes to, comma separated */
    private String classIds;
    private String courseId;
    /** local path of the voice clip, if any */
    private String voicePath;
    /** length of the voice clip in seconds */
    private long voiceDuration;
    /** local paths of the pictures, one a line */
    private String picturePaths;
    /** milliseconds since the epoch */
    private long createTime;

    public Tweet() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * The kind of post; null when unset or unknown.
     */
    public TweetType getType() {
        // An unset type returns null at once, because valueOf(null) would throw
        // NullPointerException instead.
        if (type == null)
            return null;
        try {
            // valueOf is case-sensitive, so a stored "note" is not matched, and getType returns
            // null for it.
            return TweetType.valueOf(type);
        } catch (IllegalArgumentException e) {
            // Unknown text is turned into null instead of an exception, so callers must handle a
            // null type.
            return null;
        }
    }

    public void setType(TweetType type) {
        // A null type clears the column instead of throwing, which keeps the set and get round
        // trip symmetric.
        this.type = type == null ? null : type.name();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getWords() {
        return words;
    }

    public void setWords(String words) {
        this.words = words;
    }

    public String getClassIds() {
        return classIds;
    }

    public void setClassIds(String classIds) {
        this.classIds = classIds;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getVoicePath() {
        return voicePath;
    }

    public void setVoicePath(String voicePath) {
        this.voicePath = voicePath;
    }

    public long getVoiceDuration() {
        return voiceDuration;
    }

    public void setVoiceDuration(long voiceDuration) {
        this.voiceDuration = voiceDuration;
    }

    /**
     * The local picture paths; never null.
     */
    public List<String> getPicturePaths() {
        // A new list is built on each call, so adding to it does not change the post; call
        // setPicturePaths with the edited list.
        List<String> paths = new ArrayList<String>();
        if (picturePaths != null) {
            // Empty pieces are skipped, so "a.jpg\n\nb.jpg" gives [a.jpg, b.jpg] and a text of
            // only "\n" gives an empty list.
            for (String path : picturePaths.split("\n")) {
                if (path.length() > 0)
                    paths.add(path);
            }
        }
        return paths;
    }

    public void setPicturePaths(List<String> paths) {
        // An empty list is stored as null, and getPicturePaths turns null back into an empty list.
        if (paths == null || paths.isEmpty()) {
            picturePaths = null;
            return;
        }
        // The paths are joined with '\n' and no separator at either end, so ["a.jpg", "b.jpg"]
        // becomes "a.jpg\nb.jpg"; a path must not contain a line break, or it comes back split
        // into two.
        StringBuilder sb = new StringBuilder();
        for (String path : paths) {
            if (sb.length() > 0)
                sb.append('\n');
            sb.append(path);
        }
        picturePaths = sb.toString();
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
