/*
 * Holds an optional Context that trimFriendId never uses. The method works on the string alone, so
 * either constructor will do for calling it.
 */
package cn.com.belterix.clover.entity;

import android.content.Context;

/**
 * Helper for the ids the chat service hands around.
 */
public class ServiceBuilder {

    private Context context;

    public ServiceBuilder() {
    }

    public ServiceBuilder(Context context) {
        this.context = context;
    }

    /**
     * Cuts an XMPP address down to the user id: "1001@im.example/res" and "1001@im.example" both
     * give "1001". A value without '@' or '/' is returned as it is, null stays null.
     */
    public String trimFriendId(String friendJid) {
        if (friendJid == null)
            return null;
        String id = friendJid;
        int slash = id.indexOf('/');
        // The resource part is cut first, so an '@' after the slash cannot shorten the id: "a/b@c"
        // becomes "a" at the slash and then has no '@' left.
        if (slash >= 0)
            id = id.substring(0, slash);
        int at = id.indexOf('@');
        if (at >= 0)
            id = id.substring(0, at);
        return id;
    }
}
