/*
 * Maps each system message type to its wire string through getSysTypeValue. To turn a received
 * string back into a constant, compare it with each constant's getSysTypeValue(), because valueOf
 * expects the upper-case constant name and throws on the lower-case string. A constant's name can
 * change, but its string must not, since only the string has to match the server.
 */
package cn.com.belterix.clover.entity;

/**
 * Type of a system message pushed over XMPP (XmppBean.sysType). The value is the string the
 * server sends: the constant's name in lower case.
 */
public enum SysType {

    PICTURE("picture"),
    NEW_FEED("new_feed"),
    NEW_SHARE("new_share"),
    NEW_NOTICE("new_notice"),
    NOTICE_RECEIPT("notice_receipt"),
    NEW_PM("new_pm"),
    GIFT_SEND_OUT("gift_send_out"),
    NEW_HOMEWORK("new_homework"),
    NEW_INFOMATION("new_infomation"),
    NEW_PARENT_CHANNEL("new_parent_channel"),
    NEW_TEACHER_CHANEL("new_teacher_chanel"),
    NEW_EXAM("new_exam"),
    EXAM_REMIND("exam_remind"),
    HOMEWORK_REMIND("homework_remind"),
    HOMEWORK_CORRECTED("homework_corrected"),
    CLASS_REVIEW("class_review"),
    SCORE_PUBLISH("score_publish"),
    NEW_MICRO("new_micro"),
    NEW_GROUP_NOTICE("new_group_notice"),
    NEW_GROUP_ALBUM("new_group_album"),
    NEW_GROUP_FILE("new_group_file"),
    NEW_APPLY("new_apply"),
    APPLY_SUCCESS("apply_success"),
    APPLY_FAIL("apply_fail"),
    LETTER("letter"),
    APP_MSG("app_msg"),
    NEW_COMMENT("new_comment"),
    NEW_LIKE("new_like"),
    NEW_CALL_ME("new_call_me"),
    NEW_CLASS_ALBUM("new_class_album"),
    NEW_CLASS_FILE("new_class_file"),
    NEW_REPLY("new_reply"),
    NEW_RELATIVE("new_relative"),
    GROUP_MEM_EXIT("group_mem_exit"),
    GROUP_MEM_REMOVE("group_mem_remove"),
    GROUP_MEN_ADD("group_men_add"),
    GROUP_NAME_CHANGE("group_name_change");

    /**
     * Final and set once per constant, so the mapping stays fixed for the life of the process.
     */
    private final String sysTypeValue;

    private SysType(String sysTypeValue) {
        this.sysTypeValue = sysTypeValue;
    }

    public String getSysTypeValue() {
        return sysTypeValue;
    }
}
