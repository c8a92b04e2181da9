/*
 * Stand-in for Espressif's provisioning library (not served): one network of a Wi-Fi scan.
 */
package com.espressif.provisioning;

public class WiFiAccessPoint {
    private String wifiName;
    private int security;

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public int getSecurity() {
        return security;
    }

    public void setSecurity(int security) {
        this.security = security;
    }
}
