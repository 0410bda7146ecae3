/*
 * Stores the two privacy choices as plain ints that travel and are stored in serialized form.
 */
package cn.com.belterix.tweet.entity;

import java.io.Serializable;

/**
 * Who may see the user's space and who may send messages to the user (the settings screen's
 * choices: 0 all in school, 1 class mates and friends, 2 friends only, 3 myself only). Kept in a
 * CacheUtils file.
 */
public class PrivacySetting implements Serializable {

    /**
     * Fixed so a serialized copy written earlier can still be read after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Both fields start at 0, so an unset setting reads as the first choice; the setters accept
     * any int without a range check.
     */
    private int spacePrivacy;
    private int messagePrivacy;

    public int getSpacePrivacy() {
        return spacePrivacy;
    }

    public void setSpacePrivacy(int spacePrivacy) {
        this.spacePrivacy = spacePrivacy;
    }

    public int getMessagePrivacy() {
        return messagePrivacy;
    }

    public void setMessagePrivacy(int messagePrivacy) {
        this.messagePrivacy = messagePrivacy;
    }
}
