/*
 * Stand-in for the TapTap SDK's TapTapComplianceCallback (the TapTap SDK is not served): receives
 * the anti-addiction check's result code.
 */
package com.taptap.sdk.compliance;

import java.util.Map;

public interface TapTapComplianceCallback {
    void onComplianceResult(int code, Map<String, Object> extras);
}
