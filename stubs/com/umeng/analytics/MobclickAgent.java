/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent (not served). It sends nothing; it keeps the
 * signed-in user, so the app's sign-in and sign-off calls run and can be seen.
 */
package com.umeng.analytics;

public class MobclickAgent {

    public enum PageMode {
        AUTO, MANUAL, LEGACY_AUTO, LEGACY_MANUAL
    }

    public static String provider;
    public static String userId;
    public static boolean catchUncaughtExceptions = true;
    public static PageMode pageMode;

    public static void setCatchUncaughtExceptions(boolean enabled) {
        catchUncaughtExceptions = enabled;
    }

    public static void setPageCollectionMode(PageMode mode) {
        pageMode = mode;
    }

    public static void onProfileSignIn(String id) {
        onProfileSignIn("_adhoc", id);
    }

    public static void onProfileSignIn(String provider, String id) {
        MobclickAgent.provider = provider;
        MobclickAgent.userId = id;
    }

    public static void onProfileSignOff() {
        provider = null;
        userId = null;
    }
}
