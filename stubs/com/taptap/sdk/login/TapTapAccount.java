/*
 * Stand-in for the TapTap SDK's TapTapAccount (the TapTap SDK is not served): a signed-in user.
 */
package com.taptap.sdk.login;

public class TapTapAccount {

    private final String openId;
    private final String unionId;
    private final AccessToken accessToken;

    TapTapAccount(String openId, String unionId, AccessToken accessToken) {
        this.openId = openId;
        this.unionId = unionId;
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public String getOpenId() {
        return openId;
    }

    public String getUnionId() {
        return unionId;
    }
}
