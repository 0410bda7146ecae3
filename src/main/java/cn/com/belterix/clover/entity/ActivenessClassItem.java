/*
 * One ranking row. classId and className can only be read, while order, percent and isSupport also
 * have setters.
 */
package cn.com.belterix.clover.entity;

/**
 * One class in the class activeness ranking. The activeness percentage is one value, read and
 * written under both spellings the adapters use (precent as a boxed Double, percent as a double).
 */
public class ActivenessClassItem {

    private long classId;
    private String className;
    private int order;
    private double percent;
    private boolean isSupport;

    public long getClassId() {
        return classId;
    }

    public String getClassName() {
        return className;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Double getPrecent() {
        // Never null: it boxes the stored double, so a row whose percentage was never set reads
        // back as 0.0.
        return Double.valueOf(percent);
    }

    public void setPrecent(Double precent) {
        // A null Double stores 0 instead of failing on unboxing, so getPrecent never returns null.
        this.percent = precent == null ? 0 : precent.doubleValue();
    }

    public double getPercent() {
        return percent;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    public boolean getIsSupport() {
        return isSupport;
    }

    public void setIsSupport(boolean isSupport) {
        this.isSupport = isSupport;
    }
}
