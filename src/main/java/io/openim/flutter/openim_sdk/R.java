package io.openim.flutter.openim_sdk;

public final class R {
    private R() {
        // Private constructor to prevent instantiation
    }
}
