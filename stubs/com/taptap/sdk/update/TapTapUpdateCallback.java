/*
 * Stand-in for the TapTap SDK's TapTapUpdateCallback (the TapTap SDK is not served): told when the
 * user cancels the update.
 */
package com.taptap.sdk.update;

public interface TapTapUpdateCallback {
    void onCancel();
}
