/*
 * A single static mapper with no state.
 */
package cn.com.belterix.clover.manager.dto;

/**
 * Maps the privacy choices of the settings screen (ALL_IN_SCHOOL 0, CLASSMATES_FRIENDS 1,
 * FRIENDS_ONLY 2, MYSELF_ONLY 3) to the values the server keeps. Parents have no "friends only"
 * choice: the server numbers their choices 0 all, 1 classmates and friends, 2 myself only, and a
 * "friends only" from a parent is sent as classmates and friends.
 */
public class PrivacySettingDTO {

    public static Object privacyValueNative2Server(int value, String role) {
        // role is compared exactly and case-sensitively, so only "parent" takes the three-value
        // mapping, and a null role falls to the general branch. Example: a parent's 2 becomes 1,
        // while a teacher's 2 stays 2.
        if ("parent".equals(role)) {
            switch (value) {
            case 0:
                return Integer.valueOf(0);
            case 1:
            case 2:
                return Integer.valueOf(1);
            case 3:
                return Integer.valueOf(2);
            // A value outside 0 to 3 gives null for parents and for other roles alike, so callers
            // must check the result before sending it.
            default:
                return null;
            }
        }
        if (value < 0 || value > 3)
            return null;
        return Integer.valueOf(value);
    }
}
