/*
 * Read-only thread row filled from the reply by field. equals and hashCode use tid alone, so sets
 * and list lookups treat rows with the same tid as one thread, even when subject or replies
 * differ.
 */
package cn.com.belterix.clover.manager.dto;

/**
 * One thread of a parent or teacher channel. Two items are the same thread when their tids are
 * equal.
 */
public class ChannelDTO {

    private String tid;
    private String subject;
    private String author;
    private int replies;
    /** seconds since the epoch */
    private long dateline;

    public String getTid() {
        return tid;
    }

    public String getSubject() {
        return subject;
    }

    public String getAuthor() {
        return author;
    }

    public int getReplies() {
        return replies;
    }

    public long getDateline() {
        return dateline;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        ChannelDTO other = (ChannelDTO) obj;
        // Two rows with null tids count as equal. The exact getClass check above means a subclass
        // instance never matches.
        return tid == null ? other.tid == null : tid.equals(other.tid);
    }

    @Override
    public int hashCode() {
        return tid == null ? 0 : tid.hashCode();
    }
}
