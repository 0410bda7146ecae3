/*
 * Stand-in for ShareSDK's WechatMoments platform (not served by any registry): sharing to Wechat
 * Moments. Like every Platform stand-in it shares nothing and reports onError.
 */
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {

    public static final String NAME = "WechatMoments";

    @Override
    public String getName() {
        return NAME;
    }
}
