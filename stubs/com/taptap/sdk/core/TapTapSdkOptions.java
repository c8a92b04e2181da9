/*
 * Stand-in for the TapTap SDK's TapTapSdkOptions (the TapTap SDK is not served): the client the
 * game signs in with and its switches.
 */
package com.taptap.sdk.core;

public class TapTapSdkOptions {

    final String clientId;
    final String clientToken;
    final int region;
    boolean enableLog;
    boolean disableReflectionOAID;

    public TapTapSdkOptions(String clientId, String clientToken, int region) {
        this.clientId = clientId;
        this.clientToken = clientToken;
        this.region = region;
    }

    public void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }

    public void setDisableReflectionOAID(boolean disableReflectionOAID) {
        this.disableReflectionOAID = disableReflectionOAID;
    }
}
