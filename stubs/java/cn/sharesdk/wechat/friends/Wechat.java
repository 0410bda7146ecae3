/*
 * Stand-in for ShareSDK's Wechat platform (not served by any registry): sharing to a Wechat
 * friend. Like every Platform stand-in it shares nothing and reports onError.
 */
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {

    public static final String NAME = "Wechat";

    @Override
    public String getName() {
        return NAME;
    }

    public static class ShareParams extends Platform.ShareParams {
    }
}
