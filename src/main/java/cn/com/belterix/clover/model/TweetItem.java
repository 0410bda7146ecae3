/*
 * Carries one feed tweet between the JSON reply, the cache file and the screens, and acts as the
 * media player's source by handing over its voice clip. Identity rests on the id alone, so lists
 * and sets can find an updated copy of a tweet. The likers and picture lists are created on first
 * read and kept, while comments and attachments can stay null. createDate goes through DateAdapter
 * in both directions, so dates written to the cache are read back through its number branch.
 */
package cn.com.belterix.clover.model;

import cn.com.belterix.clover.entity.LikeUser;
import cn.com.belterix.clover.media.MediaSource;
import cn.com.belterix.tweet.entity.Attachment;
import cn.com.belterix.tweet.entity.Tweet;
import cn.com.belterix.tweet.entity.TweetComment;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.media.FoxAudio;
import com.media.FoxBitmap;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A tweet of the class circle (feed item): a post, note, notice, homework or vote, with its
 * pictures, voice clip, attachments, likes and comments. The feed lists are read from the server
 * with Gson (field names are the JSON keys; owner name, words and comments also come as "name",
 * "content" and "comments"), cached in a file and passed in intents. Two items are the same
 * tweet when their ids are equal. Its voice clip is what the media player plays.
 */
public class TweetItem implements MediaSource, Serializable {

    /**
     * A fixed value keeps earlier serialized copies readable as long as later field changes stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    /** kind of item the tweet belongs to ("feed", ...) and that item's id */
    private String module;
    private String moduleId;
    /** the owner's user id */
    private String uid;
    /**
     * When reading, Gson accepts either key; when writing, it always uses owenerName. The same
     * holds for words and tweetCommentItems below.
     */
    @SerializedName(value = "owenerName", alternate = { "name" })
    private String owenerName;
    private String title;
    @SerializedName(value = "words", alternate = { "content" })
    private String words;
    /**
     * Dates go through DateAdapter instead of Gson's default date handling, so both the server's
     * date strings and the cached milliseconds are accepted.
     */
    @JsonAdapter(DateAdapter.class)
    private Date createDate;
    private String classesName;
    private String courseId;
    private int praiseCount;
    /** true when the host likes the tweet */
    private boolean love;
    private List<LikeUser> likeUsers;
    private int commentsCount;
    @SerializedName(value = "tweetCommentItems", alternate = { "comments" })
    private List<TweetComment> tweetCommentItems;
    private List<FoxBitmap> pictures;
    private FoxAudio voice;
    private List<Attachment> attachments;
    /**
     * This stays null until it is set; STOP is not applied as a default.
     */
    private MediaState voiceState;
    /** the kind of feed list (tweets, notes, ...) the class feed loaded the tweet with */
    private Tweet.TweetType kind;
    /** true for a tweet kept on the device (not sent yet): its pictures are local files */
    private boolean cache;

    public TweetItem() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getModule() {
        return module;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getUid() {
        return uid;
    }

    public String getOwenerName() {
        return owenerName;
    }

    public void setOwenerName(String owenerName) {
        this.owenerName = owenerName;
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

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getClassesName() {
        return classesName;
    }

    public void setClassesName(String classesName) {
        this.classesName = classesName;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public int getPraiseCount() {
        return praiseCount;
    }

    public void setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
    }

    public boolean isLove() {
        return love;
    }

    public void setLove(boolean love) {
        this.love = love;
    }

    /**
     * The likers, newest first; never null.
     */
    public List<LikeUser> getLikeUsers() {
        // The list made here is stored in the field. Items added to the returned list, as
        // TweetModel does, therefore stay with the tweet and are serialized with it.
        if (likeUsers == null)
            likeUsers = new ArrayList<LikeUser>();
        return likeUsers;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    /**
     * Unlike getLikeUsers and getPictures, this can return null, so callers must create and set
     * the list themselves, as TweetModel does.
     */
    public List<TweetComment> getTweetCommentItems() {
        return tweetCommentItems;
    }

    public void setTweetCommentItems(List<TweetComment> tweetCommentItems) {
        this.tweetCommentItems = tweetCommentItems;
    }

    /**
     * The pictures; never null.
     */
    public List<FoxBitmap> getPictures() {
        if (pictures == null)
            pictures = new ArrayList<FoxBitmap>();
        return pictures;
    }

    public void setPictures(List<FoxBitmap> pictures) {
        this.pictures = pictures;
    }

    public FoxAudio getVoice() {
        return voice;
    }

    public void setVoice(FoxAudio voice) {
        this.voice = voice;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public MediaState getVoiceState() {
        return voiceState;
    }

    public void setVoiceState(MediaState voiceState) {
        this.voiceState = voiceState;
    }

    public Tweet.TweetType getKind() {
        return kind;
    }

    public void setKind(Tweet.TweetType kind) {
        this.kind = kind;
    }

    public boolean isCache() {
        return cache;
    }

    @Override
    public FoxAudio getAudioSource() {
        return voice;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        TweetItem other = (TweetItem) obj;
        // Only the id is compared, so a refreshed copy with new counts equals the old one. Two
        // items whose ids are both null are equal to each other.
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        // Uses only the id, which matches equals; a null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }

    /**
     * Reads createDate as the server writes it ("yyyy-MM-dd HH:mm:ss", or a shorter
     * "yyyy-MM-dd HH:mm" / "yyyy-MM-dd"), or as milliseconds since the epoch; writes milliseconds.
     * An empty or unreadable value gives null.
     */
    public static class DateAdapter extends TypeAdapter<Date> {

        /**
         * The longest pattern comes first because SimpleDateFormat.parse(String) ignores text
         * after a match. If "yyyy-MM-dd" were tried first, it would accept "2015-03-04 08:30:00"
         * and drop the time.
         */
        private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
                "yyyy-MM-dd" };

        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            // Writes milliseconds, which read's NUMBER branch turns back into the same Date
            // without any time-zone conversion.
            if (value == null)
                out.nullValue();
            else
                out.value(value.getTime());
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            JsonToken token = in.peek();
            // A JSON null must be consumed with nextNull; otherwise the reader would stay on it
            // and the next read would fail.
            if (token == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // A number is taken as milliseconds since the epoch, which is the form write produces.
            if (token == JsonToken.NUMBER)
                return new Date(in.nextLong());
            // Example: for "2015-03-04 08:30", the first pattern throws ParseException at the
            // missing seconds and the second pattern matches, giving 08:30 in the device's default
            // time zone.
            String text = in.nextString().trim();
            for (String pattern : PATTERNS) {
                try {
                    // A new formatter is made for each attempt because SimpleDateFormat instances
                    // are not thread-safe. Locale.US keeps digit parsing independent of the
                    // device's language.
                    return new SimpleDateFormat(pattern, Locale.US).parse(text);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
            // Empty or unmatched text ends here with null instead of an exception, so one bad date
            // does not fail the whole list.
            return null;
        }
    }
}
