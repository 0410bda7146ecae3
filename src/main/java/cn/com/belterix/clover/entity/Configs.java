/*
 * A read-only view of the configs object: every field has only a getter, so values arrive through
 * reflection, and anything never filled keeps its field default. Booleans start as false and the
 * other ints as 0, so a missing switch reads as off.
 */
package cn.com.belterix.clover.entity;

/**
 * Per-school switches sent with the login reply (ContactDTO.configs). The counters and the
 * default permission start at the values SettingManager and AppContext fall back to, so a reply
 * without them keeps those defaults.
 */
public class Configs {

    private boolean createClass;
    private boolean createForum;
    private boolean publishEssay;
    private boolean newStructCourse;
    private boolean schoolNotice;
    private boolean openReg;
    /** "notice" for the notice-only version, else "social" */
    private String fleafVersion;
    private String inviteCode;
    private String noticeSmsUser;
    /** "1" when accounts may be bound */
    private String canBindAccount;
    /** "1" when parents may see other parents */
    private String isParentViewParent;
    /**
     * Only an explicit fill replaces -1; the default stays otherwise.
     */
    private int essayDefaultPerm = -1;
    /** 1 for an authenticated teacher */
    private int authStatus;
    /** 1 when the user may join classes */
    private int canJoinClass;
    /** 1 when the user may change the password */
    private int canModifyPwd;
    /**
     * A filled value replaces the 200 even when it is 0, and the same goes for the 10 below.
     */
    private int noticeContentCounter = 200;
    private int noticeTitleCounter = 10;

    public boolean isCreateClass() {
        return createClass;
    }

    public boolean isCreateForum() {
        return createForum;
    }

    public boolean isPublishEssay() {
        return publishEssay;
    }

    public boolean isNewStructCourse() {
        return newStructCourse;
    }

    public boolean isSchoolNotice() {
        return schoolNotice;
    }

    public boolean isOpenReg() {
        return openReg;
    }

    public String getFleafVersion() {
        return fleafVersion;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public String getNoticeSmsUser() {
        return noticeSmsUser;
    }

    public String getCanBindAccount() {
        return canBindAccount;
    }

    public String getIsParentViewParent() {
        return isParentViewParent;
    }

    public int getEssayDefaultPerm() {
        return essayDefaultPerm;
    }

    public int getAuthStatus() {
        return authStatus;
    }

    public int getCanJoinClass() {
        return canJoinClass;
    }

    public int getCanModifyPwd() {
        return canModifyPwd;
    }

    public int getNoticeContentCounter() {
        return noticeContentCounter;
    }

    public int getNoticeTitleCounter() {
        return noticeTitleCounter;
    }
}
