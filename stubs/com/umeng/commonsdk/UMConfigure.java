/*
 * Stand-in for the Umeng analytics SDK's UMConfigure (not served). It sends nothing; it only keeps
 * what the app configured, so the app's calls run and can be seen.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static int preInitCount;
    public static int initCount;
    public static boolean logEnabled;
    public static boolean processEvent;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void preInit(Context context, String appKey, String channel) {
        preInitCount++;
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        initCount++;
    }

    public static void setProcessEvent(boolean enabled) {
        processEvent = enabled;
    }
}
