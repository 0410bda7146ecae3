/*
 * A bean with getters only. Both counters are Strings, so convert them with Integer.parseInt and
 * handle a null or non-numeric value before doing any arithmetic.
 */
package cn.com.belterix.clover.entity;

/**
 * Header of a user's space: name, counters and signature.
 */
public class SpaceInfoDTO {

    private String name;
    private String viewCount;
    private String essayCount;
    private String status;

    public String getName() {
        return name;
    }

    public String getViewCount() {
        return viewCount;
    }

    public String getEssayCount() {
        return essayCount;
    }

    public String getStatus() {
        return status;
    }
}
