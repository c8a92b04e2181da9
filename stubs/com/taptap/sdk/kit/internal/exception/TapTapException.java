/*
 * Stand-in for the TapTap SDK's TapTapException (the TapTap SDK is not served): why a request
 * failed.
 */
package com.taptap.sdk.kit.internal.exception;

public class TapTapException extends Exception {
    public TapTapException(String message) {
        super(message);
    }
}
