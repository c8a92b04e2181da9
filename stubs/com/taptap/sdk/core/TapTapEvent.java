/*
 * Stand-in for the TapTap SDK's TapTapEvent (the TapTap SDK is not served). It sends nothing; it
 * keeps the user events are reported for, so the app's calls run and can be seen.
 */
package com.taptap.sdk.core;

import org.json.JSONObject;

public class TapTapEvent {

    public static String userId;
    public static JSONObject userProperties;

    public static void setUserId(String id, JSONObject properties) {
        userId = id;
        userProperties = properties;
    }

    public static void clearUser() {
        userId = null;
        userProperties = null;
    }
}
