/*
 * Holds an album's id and name; with no setters, both keep what the parser filled in, null when
 * absent.
 */
package cn.com.belterix.clover.album.model;

/**
 * One album of an album list reply (AlbumJsonBuilder).
 */
public class AlbumModel {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
