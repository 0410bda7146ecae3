/*
 * Holds one user's on/off notification switches as a plain bean, filled from the preload reply and
 * stored by the database layer through its fields and accessors. setUserId is the only way to set
 * the key: it writes the same value into userId and id, so the stored row always follows the user.
 * Every switch is false until it is set.
 */
package cn.com.belterix.clover.model;

/**
 * The notification switches of one user. Read from the preload reply (noticeConfig, whose keys
 * are the field names) and kept as one row per user in tb_nativesetting of the clover database
 * (xUtils DbUtils: plain fields are columns). The key "id" is the user id, so saving the setting
 * of a user again replaces that user's row.
 */
public class NativeSetting {

    private String id;
    private String userId;
    private boolean isSoundRemind;
    private boolean isVibrationRemind;
    /** new tweets in the class circle */
    private boolean isTweenNotice;
    private boolean isInfoNotice;
    private boolean isGroupNotice;
    private boolean isWeiKeNotice;
    private boolean isHomeWorkNotice;
    private boolean isExamNotice;
    private boolean isAtMeNotice;

    public NativeSetting() {
    }

    public void setUserId(String userId) {
        this.userId = userId;
        // id is the table key. Copying the user id here is what makes a second save for the same
        // user replace the earlier row instead of adding a new one.
        this.id = userId;
    }

    public boolean isSoundRemind() {
        return isSoundRemind;
    }

    /**
     * This is a second getter for the same field as isSoundRemind and returns the same value.
     */
    public boolean getIsSoundRemind() {
        return isSoundRemind;
    }

    public void setIsSoundRemind(boolean isSoundRemind) {
        this.isSoundRemind = isSoundRemind;
    }

    public boolean isVibrationRemind() {
        return isVibrationRemind;
    }

    public void setIsVibrationRemind(boolean isVibrationRemind) {
        this.isVibrationRemind = isVibrationRemind;
    }

    public boolean isTweenNotice() {
        return isTweenNotice;
    }

    /**
     * isTweet and setIsTweet read and write isTweenNotice, the same field that isTweenNotice()
     * returns, so the tweet switch has two names.
     */
    public boolean isTweet() {
        return isTweenNotice;
    }

    public void setIsTweet(boolean isTweet) {
        this.isTweenNotice = isTweet;
    }

    public boolean isInfoNotice() {
        return isInfoNotice;
    }

    public void setInfoNotice(boolean isInfoNotice) {
        this.isInfoNotice = isInfoNotice;
    }

    public boolean isGroupNotice() {
        return isGroupNotice;
    }

    public void setGroupNotice(boolean isGroupNotice) {
        this.isGroupNotice = isGroupNotice;
    }

    public boolean isWeiKeNotice() {
        return isWeiKeNotice;
    }

    public void setWeiKeNotice(boolean isWeiKeNotice) {
        this.isWeiKeNotice = isWeiKeNotice;
    }

    public boolean isHomeWorkNotice() {
        return isHomeWorkNotice;
    }

    public void setHomeWorkNotice(boolean isHomeWorkNotice) {
        this.isHomeWorkNotice = isHomeWorkNotice;
    }

    public boolean isExamNotice() {
        return isExamNotice;
    }

    public void setExamNotice(boolean isExamNotice) {
        this.isExamNotice = isExamNotice;
    }

    public boolean isAtMeNotice() {
        return isAtMeNotice;
    }

    public void setAtMeNotice(boolean isAtMeNotice) {
        this.isAtMeNotice = isAtMeNotice;
    }
}
