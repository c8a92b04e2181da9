/*
 * Stand-in for Espressif's provisioning library (not served): posted on EventBus when the BLE link
 * changes. 1 connected, 2 connection failed, 3 disconnected.
 */
package com.espressif.provisioning;

public class DeviceConnectionEvent {
    private final int eventType;

    public DeviceConnectionEvent(int eventType) {
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
