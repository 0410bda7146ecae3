/*
 * A bean with getters only, so every field is filled through reflection or keeps its default.
 */
package cn.com.belterix.clover.entity;

/**
 * An advertisement or banner from the preload reply.
 */
public class Advertisement {

    private String title;
    private String url;
    private String resourceModuleId;
    /** 1 when the ad is meant for the mobile client */
    private int isMobileClient;
    /** 1 is a normal banner, any other value a big pop-up picture */
    private int picSize;
    /** 0 all, 1 teacher, 2 parent, 3 not student, 4 student, 5 not parent, 6 not teacher */
    private int role;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getResourceModuleId() {
        return resourceModuleId;
    }

    public int getIsMobileClient() {
        return isMobileClient;
    }

    public int getPicSize() {
        return picSize;
    }

    public int getRole() {
        return role;
    }
}
