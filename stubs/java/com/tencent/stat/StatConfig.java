/*
 * Stand-in for Tencent MTA's StatConfig (not served by any registry): the settings AppStart gives
 * the analytics service; with no analytics here they are accepted and ignored.
 */
package com.tencent.stat;

public class StatConfig {

    private StatConfig() {
    }

    public static void setSendPeriodMinutes(int minutes) {
    }

    public static void setDebugEnable(boolean debugEnable) {
    }

    public static void setAutoExceptionCaught(boolean autoExceptionCaught) {
    }
}
