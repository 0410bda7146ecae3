/*
 * Holds a level's id and name as parsed from the reply; both are null when absent, with no
 * setters.
 */
package cn.com.belterix.clover.album.model;

/**
 * One level offered in the join-class flow (level, then grade, then class).
 */
public class JoinLevelModel {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
