/*
 * Stand-in for Espressif's provisioning library (not served): the constants the app uses.
 */
package com.espressif.provisioning;

public class ESPConstants {

    public enum TransportType {
        TRANSPORT_BLE
    }

    public enum SecurityType {
        SECURITY_2
    }

    public enum ProvisionFailureReason {
        AUTH_FAILED,
        NETWORK_NOT_FOUND
    }
}
