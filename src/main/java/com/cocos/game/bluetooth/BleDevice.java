package com.cocos.game.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by the BLE scan: its advertised name (null when it sent none) and the device.
 */
public class BleDevice {
    private String name;
    private BluetoothDevice bluetoothDevice;

    public BleDevice(String name, BluetoothDevice device) {
        this.name = name;
        this.bluetoothDevice = device;
    }

    public String getName() {
        return name;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
