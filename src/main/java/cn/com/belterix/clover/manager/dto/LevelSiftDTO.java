/*
 * Carries one level of the open-weike filter and converts it to the SiftDTO that the other filter
 * lists use, copying only the id and the name.
 */
package cn.com.belterix.clover.manager.dto;

/**
 * A school level of the open-weike filter, sent as {levelId, levelName}.
 */
public class LevelSiftDTO {

    private String levelId;
    private String levelName;

    /**
     * The level as a plain filter tag.
     */
    public SiftDTO toTrans() {
        SiftDTO sift = new SiftDTO();
        sift.setId(levelId);
        sift.setName(levelName);
        return sift;
    }
}
