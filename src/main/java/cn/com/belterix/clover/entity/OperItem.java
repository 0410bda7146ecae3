/*
 * An immutable pair set in the constructor. Nothing here checks either id, so both must be valid
 * resources for whatever inflates the menu.
 */
package cn.com.belterix.clover.entity;

/**
 * One entry of a pop-up operations menu: an icon and a title, both resources.
 */
public class OperItem {

    private int resImageId;
    private int resTitleId;

    public OperItem(int resImageId, int resTitleId) {
        this.resImageId = resImageId;
        this.resTitleId = resTitleId;
    }

    public int getResImageId() {
        return resImageId;
    }

    public int getResTitleId() {
        return resTitleId;
    }
}
