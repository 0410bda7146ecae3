/*
 * Holds an album's id and name; the fixed serialVersionUID keeps the serialized form readable
 * across compatible changes of the class.
 */
package cn.com.belterix.clover.album.model;

import java.io.Serializable;

/**
 * One album of a group; handed between screens as an intent extra.
 */
public class GroupAlbumListModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
