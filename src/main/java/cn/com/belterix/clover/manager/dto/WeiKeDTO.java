/*
 * Serializable record of one lesson; every field has a getter, and seconds alone has a setter, so
 * the length can be changed after the record is filled.
 */
package cn.com.belterix.clover.manager.dto;

import java.io.Serializable;

/**
 * A micro lesson (weike). startDateline is seconds since the epoch, as a numeric string.
 */
public class WeiKeDTO implements Serializable {

    /**
     * Kept fixed so serialized copies stay readable while the class changes compatibly.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    /** "link" for a web link, else the kind of video */
    private String type;
    private String resourceId;
    /**
     * Needs parsing before use as a time: "1500000000" becomes 1500000000000 milliseconds once
     * read as a long and multiplied by 1000.
     */
    private String startDateline;
    private String moduleType;
    /** 1 for a paid lesson */
    private int isVip;
    /** length in seconds */
    private int seconds;
    /** true when the user has to pay before watching */
    private boolean needPay;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getStartDateline() {
        return startDateline;
    }

    public String getModuleType() {
        return moduleType;
    }

    public int getIsVip() {
        return isVip;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public boolean isNeedPay() {
        return needPay;
    }
}
