/*
 * Read-only evaluation record: bName and score describe the behaviour, while resName, resPath and
 * resSuffix describe its picture file; there are no setters.
 */
package cn.com.belterix.clover.model;

/**
 * One behaviour evaluation of a student: the behaviour (bName), its score and its picture.
 */
public class BehaviorEvaluateItem {

    private String bName;
    /**
     * Held as a plain int, with no range enforced here.
     */
    private int score;
    private String resName;
    private String resPath;
    private String resSuffix;

    public String getbName() {
        return bName;
    }

    public int getScore() {
        return score;
    }

    public String getResName() {
        return resName;
    }

    public String getResPath() {
        return resPath;
    }

    public String getResSuffix() {
        return resSuffix;
    }
}
