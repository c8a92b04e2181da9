/*
 * Stand-in for the TapTap SDK's TapTapComplianceOptions (the TapTap SDK is not served): the
 * anti-addiction module's two switches.
 */
package com.taptap.sdk.compliance.option;

public class TapTapComplianceOptions {

    final boolean showSwitchAccount;
    final boolean useAgeRange;

    public TapTapComplianceOptions(boolean showSwitchAccount, boolean useAgeRange) {
        this.showSwitchAccount = showSwitchAccount;
        this.useAgeRange = useAgeRange;
    }
}
