/*
 * Stand-in for the TapTap SDK's AccessToken (the TapTap SDK is not served): the signed-in user's
 * MAC token id and key.
 */
package com.taptap.sdk.login;

public class AccessToken {

    private final String kid;
    private final String macKey;

    AccessToken(String kid, String macKey) {
        this.kid = kid;
        this.macKey = macKey;
    }

    public String getKid() {
        return kid;
    }

    public String getMacKey() {
        return macKey;
    }
}
