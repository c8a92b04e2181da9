/*
 * Stand-in for Espressif's provisioning library (not served): the link to one device. It talks to a
 * StandInDevice: connection events go out on EventBus (1 connected, 2 failed, 3 disconnected), the
 * session needs the device's user name and proof of possession, the Wi-Fi scan lists the device's
 * networks, and provisioning joins one of them when the password fits. Answers come on the main
 * thread, after the call returns.
 */
package com.espressif.provisioning;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.espressif.provisioning.listeners.ProvisionListener;
import com.espressif.provisioning.listeners.ResponseListener;
import com.espressif.provisioning.listeners.WiFiScanListener;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class ESPDevice {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ESPConstants.TransportType transportType;
    private final ESPConstants.SecurityType securityType;
    private String primaryServiceUuid;
    private String proofOfPossession;
    private String userName;
    private StandInDevice device;
    private boolean sessionEstablished;

    ESPDevice(ESPConstants.TransportType transportType, ESPConstants.SecurityType securityType) {
        this.transportType = transportType;
        this.securityType = securityType;
    }

    public void setPrimaryServiceUuid(String primaryServiceUuid) {
        this.primaryServiceUuid = primaryServiceUuid;
    }

    /** A device out of range or not answering never sends an event. */
    public void connectBLEDevice(BluetoothDevice bluetoothDevice, String primaryServiceUuid) {
        device = null;
        sessionEstablished = false;
        StandInDevice target = StandInDevice.inRange(bluetoothDevice.getAddress());
        if (target == null || !target.answers) {
            return;
        }
        handler.post(() -> {
            if (target.serviceUuid.equalsIgnoreCase(primaryServiceUuid)) {
                device = target;
                EventBus.getDefault().post(new DeviceConnectionEvent(1));
            } else {
                EventBus.getDefault().post(new DeviceConnectionEvent(2));
            }
        });
    }

    public void setProofOfPossession(String proofOfPossession) {
        this.proofOfPossession = proofOfPossession;
    }

    public String getProofOfPossession() {
        return proofOfPossession;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public ESPConstants.SecurityType getSecurityType() {
        return securityType;
    }

    public ESPConstants.TransportType getTransportType() {
        return transportType;
    }

    public String getDeviceName() {
        return device != null ? device.name : null;
    }

    public void initSession(ResponseListener listener) {
        StandInDevice target = device;
        handler.post(() -> {
            // This stub accepts the session when the user name and proof of possession equal the
            // device's as plain strings. The library's ESPDevice instead runs the security
            // handshake with the device for the chosen SecurityType.
            if (target == null) {
                listener.onFailure(new IllegalStateException("device not connected"));
            } else if (!String.valueOf(userName).equals(target.userName)
                    || !String.valueOf(proofOfPossession).equals(target.proofOfPossession)) {
                listener.onFailure(new SecurityException("user name or proof of possession rejected"));
            } else {
                sessionEstablished = true;
                listener.onSuccess(new byte[0]);
            }
        });
    }

    /** Null until a session is established. */
    public ArrayList<String> getDeviceCapabilities() {
        // This stub returns a fixed list holding only wifi_scan once a session exists. The library
        // reports the capabilities the device itself announced.
        if (!sessionEstablished) {
            return null;
        }
        ArrayList<String> capabilities = new ArrayList<>();
        capabilities.add("wifi_scan");
        return capabilities;
    }

    public void scanNetworks(WiFiScanListener listener) {
        handler.post(() -> {
            if (!sessionEstablished) {
                listener.onWiFiScanFailed(new IllegalStateException("no session"));
                return;
            }
            ArrayList<WiFiAccessPoint> list = new ArrayList<>();
            for (StandInDevice.Network network : device.networks) {
                WiFiAccessPoint ap = new WiFiAccessPoint();
                ap.setWifiName(network.ssid);
                ap.setSecurity(network.security);
                list.add(ap);
            }
            listener.onWifiListReceived(list);
        });
    }

    /** Sends and applies the credentials, then the device tries to join: an open network takes any password. */
    public void provision(String ssid, String passphrase, ProvisionListener listener) {
        handler.post(() -> {
            if (!sessionEstablished) {
                listener.createSessionFailed(new IllegalStateException("no session"));
                return;
            }
            listener.wifiConfigSent();
            listener.wifiConfigApplied();
            StandInDevice.Network network = device.network(ssid);
            if (network == null) {
                listener.provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason.NETWORK_NOT_FOUND);
            } else if (network.security != 0 && !network.password.equals(passphrase)) {
                listener.provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason.AUTH_FAILED);
            } else {
                device.joinedSsid = ssid;
                listener.deviceProvisioningSuccess();
            }
        });
    }

    public void disconnectDevice() {
        if (device == null) {
            return;
        }
        device = null;
        sessionEstablished = false;
        handler.post(() -> EventBus.getDefault().post(new DeviceConnectionEvent(3)));
    }
}
