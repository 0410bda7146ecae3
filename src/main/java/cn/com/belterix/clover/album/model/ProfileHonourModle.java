/*
 * Holds one badge's id, name and picture name; only getters exist, so the values are those parsed
 * from the reply.
 */
package cn.com.belterix.clover.album.model;

/**
 * One honour badge. img names the picture (a bundled asset, else a server image).
 */
public class ProfileHonourModle {

    private String id;
    private String name;
    private String img;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImg() {
        return img;
    }
}
