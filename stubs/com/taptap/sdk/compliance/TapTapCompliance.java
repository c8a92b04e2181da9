/*
 * Stand-in for the TapTap SDK's TapTapCompliance, the anti-addiction check (the TapTap SDK is not
 * served). Its service cannot be reached from here, so every startup reports 1200 (request failed)
 * to the registered callback; only a test's own setNextResult call gives the next startup another
 * code. It never lets a user pass by itself.
 */
package com.taptap.sdk.compliance;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class TapTapCompliance {

    public static final int REQUEST_FAILED = 1200;

    private static TapTapComplianceCallback callback;
    private static Integer nextResult;

    public static void registerComplianceCallback(TapTapComplianceCallback complianceCallback) {
        callback = complianceCallback;
    }

    /** Checks the user; the result reaches the registered callback on the main thread. */
    public static void startup(Activity activity, String userIdentifier) {
        int code = nextResult != null ? nextResult : REQUEST_FAILED;
        nextResult = null;
        TapTapComplianceCallback target = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (target != null) {
                target.onComplianceResult(code, new HashMap<>());
            }
        });
    }

    /** For tests: the service's answer to the next startup only. */
    public static void setNextResult(int code) {
        nextResult = code;
    }
}
