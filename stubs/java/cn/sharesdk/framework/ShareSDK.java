/*
 * Stand-in for ShareSDK's ShareSDK entry point (not served by any registry): initSDK/stopSDK have
 * nothing to start or stop, and getPlatform gives the Wechat or WechatMoments stand-in for its
 * NAME, or null for any other name (FriendsInviteShare checks for null).
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {

    private ShareSDK() {
    }

    public static void initSDK(Context context) {
    }

    public static void stopSDK(Context context) {
    }

    public static Platform getPlatform(String name) {
        if (Wechat.NAME.equals(name))
            return new Wechat();
        if (WechatMoments.NAME.equals(name))
            return new WechatMoments();
        return null;
    }
}
