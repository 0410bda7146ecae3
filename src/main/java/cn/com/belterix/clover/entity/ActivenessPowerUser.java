/*
 * Read-only: with no setters and no constructor arguments, the fields can be filled only through
 * reflection; otherwise they stay null and 0.
 */
package cn.com.belterix.clover.entity;

/**
 * One "power" (cheer) given to a class in the activeness ranking.
 */
public class ActivenessPowerUser {

    private String uid;
    private String uname;
    /** seconds since the epoch */
    private long dateline;

    public String getUid() {
        return uid;
    }

    public String getUname() {
        return uname;
    }

    public long getDateline() {
        return dateline;
    }
}
