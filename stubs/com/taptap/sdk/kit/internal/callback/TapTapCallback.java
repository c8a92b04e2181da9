/*
 * Stand-in for the TapTap SDK's TapTapCallback (the TapTap SDK is not served): the outcome of a
 * request such as sign-in.
 */
package com.taptap.sdk.kit.internal.callback;

import com.taptap.sdk.kit.internal.exception.TapTapException;

public interface TapTapCallback<T> {
    void onSuccess(T result);

    void onFail(TapTapException exception);

    void onCancel();
}
