/*
 * Stand-in for the TapTap SDK's TapTapEventOptions (the TapTap SDK is not served): the event
 * module's settings, made with its builder.
 */
package com.taptap.sdk.core;

import org.json.JSONObject;

public class TapTapEventOptions {

    String channel;
    boolean autoIAPEventEnabled;
    boolean overrideBuiltInParameters;
    JSONObject properties;
    boolean disableAutoLogDeviceLogin;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final TapTapEventOptions options = new TapTapEventOptions();

        public Builder channel(String channel) {
            options.channel = channel;
            return this;
        }

        public Builder autoIAPEventEnabled(boolean enabled) {
            options.autoIAPEventEnabled = enabled;
            return this;
        }

        public Builder overrideBuiltInParameters(boolean override) {
            options.overrideBuiltInParameters = override;
            return this;
        }

        public Builder properties(JSONObject properties) {
            options.properties = properties;
            return this;
        }

        public Builder disableAutoLogDeviceLogin(boolean disable) {
            options.disableAutoLogDeviceLogin = disable;
            return this;
        }

        public TapTapEventOptions build() {
            return options;
        }
    }
}
