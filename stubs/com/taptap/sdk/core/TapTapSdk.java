/*
 * Stand-in for the TapTap SDK's TapTapSdk (the TapTap SDK is not served). init keeps the options
 * it was given and counts its calls; sign-in refuses to run before it.
 */
package com.taptap.sdk.core;

import android.content.Context;

import com.taptap.sdk.compliance.option.TapTapComplianceOptions;

public class TapTapSdk {

    public static int initCount;
    static TapTapSdkOptions sdkOptions;
    static TapTapComplianceOptions complianceOptions;
    static TapTapEventOptions eventOptions;

    public static void init(Context context, TapTapSdkOptions options, TapTapComplianceOptions compliance) {
        sdkOptions = options;
        complianceOptions = compliance;
        initCount++;
    }

    public static void init(Context context, TapTapSdkOptions options, TapTapEventOptions event) {
        sdkOptions = options;
        eventOptions = event;
        initCount++;
    }

    public static boolean isInitialized() {
        return sdkOptions != null;
    }
}
