/*
 * Stand-in for Tencent MTA's StatService (not served by any registry): an analytics service, so
 * every method the app calls (start, page begin/end, custom events, resume/pause) does nothing and
 * nothing leaves the device.
 */
package com.tencent.stat;

import android.content.Context;

import java.util.Properties;

public class StatService {

    private StatService() {
    }

    public static void startStatService(Context context, String appKey, String sdkVersion) {
    }

    public static void trackBeginPage(Context context, String pageName) {
    }

    public static void trackEndPage(Context context, String pageName) {
    }

    public static void trackCustomKVEvent(Context context, String eventId, Properties properties) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
