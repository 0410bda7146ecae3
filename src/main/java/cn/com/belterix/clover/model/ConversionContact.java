package cn.com.belterix.clover.model;

/**
 * Names of the contact groups the app makes itself.
 */
public class ConversionContact {

    /** the group new friends are added to */
    public static final String MY_FRIEND = "我的好友";
}
