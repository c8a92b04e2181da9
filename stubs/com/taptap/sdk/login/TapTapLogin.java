/*
 * Stand-in for the TapTap SDK's TapTapLogin (the TapTap SDK is not served). Signing in after
 * TapTapSdk.init gives a new account with its own ids and token, kept until logout; before init it
 * fails.
 */
package com.taptap.sdk.login;

import android.app.Activity;

import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.util.Random;

public class TapTapLogin {

    private static final Random random = new Random();
    private static TapTapAccount currentAccount;

    public static TapTapAccount getCurrentTapAccount() {
        return currentAccount;
    }

    public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
        if (!TapTapSdk.isInitialized()) {
            callback.onFail(new TapTapException("TapTapSdk.init was not called"));
            return;
        }
        currentAccount = new TapTapAccount(newId(), newId(), new AccessToken(newId(), newId()));
        callback.onSuccess(currentAccount);
    }

    private static String newId() {
        return Long.toHexString(random.nextLong());
    }

    public static void logout() {
        currentAccount = null;
    }
}
