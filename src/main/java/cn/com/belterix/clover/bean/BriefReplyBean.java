package cn.com.belterix.clover.bean;

/**
 * A brief reply to an activity comment (element of ActivityConstant.tempList). No present code
 * reads any of its members.
 */
public class BriefReplyBean {
}
