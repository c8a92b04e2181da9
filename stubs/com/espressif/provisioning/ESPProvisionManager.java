/*
 * Stand-in for Espressif's provisioning library (not served): scans the stand-in devices in range
 * (StandInDevice.IN_RANGE) through the Bluetooth adapter and keeps the ESPDevice the app creates.
 */
package com.espressif.provisioning;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.espressif.provisioning.listeners.BleScanListener;

import java.util.ArrayList;

public class ESPProvisionManager {

    private static ESPProvisionManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ESPDevice espDevice;
    private Runnable scan;

    public static synchronized ESPProvisionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ESPProvisionManager();
        }
        return instance;
    }

    public ESPDevice createESPDevice(ESPConstants.TransportType transportType, ESPConstants.SecurityType securityType) {
        espDevice = new ESPDevice(transportType, securityType);
        return espDevice;
    }

    public ESPDevice getEspDevice() {
        return espDevice;
    }

    /** Reports, on the main thread, each device in range whose advertised name starts with prefix. */
    public void searchBleEspDevices(String prefix, BleScanListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            listener.scanStartFailed();
            return;
        }
        stopBleScan();
        // This stub reports every matching device from StandInDevice.IN_RANGE in a single
        // main-thread pass, each with a fixed RSSI of -50, whereas a real BLE scan hears
        // advertisements over the air and measures their signal strength.
        scan = () -> {
            for (StandInDevice device : new ArrayList<>(StandInDevice.IN_RANGE)) {
                if (device.name == null ? prefix.isEmpty() : device.name.startsWith(prefix)) {
                    ScanRecord record = ScanRecord.parseFromBytes(device.advertisement());
                    listener.onPeripheralFound(adapter.getRemoteDevice(device.address),
                            new ScanResult(adapter.getRemoteDevice(device.address), record, -50,
                                    SystemClock.elapsedRealtimeNanos()));
                }
            }
            listener.scanCompleted();
        };
        handler.post(scan);
    }

    public void stopBleScan() {
        if (scan != null) {
            handler.removeCallbacks(scan);
            scan = null;
        }
    }
}
