/*
 * Stand-in for org.jivesoftware.smackx.InitStaticCode of aSmack (the Android build of Smack), which the served
 * smackx 3.2.1 lacks. On Android Smack's startup classes (META-INF/smack-config.xml) are not loaded on their own;
 * this loads, with the app's class loader, the ones whose static blocks hook into every new connection and that
 * the app relies on: Smack's configuration, service discovery (answers the server's disco queries) and multi-user
 * chat (group chats).
 */
package org.jivesoftware.smackx;

import android.content.Context;

import com.lidroid.xutils.util.LogUtils;

public class InitStaticCode {

    private static final String[] STARTUP_CLASSES = {
            "org.jivesoftware.smack.SmackConfiguration",
            "org.jivesoftware.smackx.ServiceDiscoveryManager",
            "org.jivesoftware.smackx.muc.MultiUserChat",
    };

    public static void initStaticCode(Context context) {
        ClassLoader loader = context != null ? context.getClassLoader() : InitStaticCode.class.getClassLoader();
        for (String name : STARTUP_CLASSES) {
            try {
                Class.forName(name, true, loader);
            } catch (ClassNotFoundException e) {
                LogUtils.e("smack startup class missing: " + name);
            }
        }
    }
}
