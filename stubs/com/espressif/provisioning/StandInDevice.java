/*
 * Stand-in for the ESP device being provisioned over BLE (there is no radio here). Whoever plays the
 * device sets its address, advertised name, service UUID, session credentials and the Wi-Fi
 * networks it can join, and puts it in range; the stand-in ESPProvisionManager finds it by scanning
 * and ESPDevice talks to it.
 */
package com.espressif.provisioning;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StandInDevice {

    /** The devices a BLE scan can find. */
    public static final List<StandInDevice> IN_RANGE = new ArrayList<>();

    static class Network {
        final String ssid;
        final int security;
        final String password;

        Network(String ssid, int security, String password) {
            this.ssid = ssid;
            this.security = security;
            this.password = password;
        }
    }

    final String address;
    final String name;
    final String serviceUuid;
    final List<Network> networks = new ArrayList<>();
    String userName;
    String proofOfPossession;
    /** False: connect requests are never answered. */
    boolean answers = true;
    String joinedSsid;

    /** name may be null: the advertisement then carries no name. */
    public StandInDevice(String address, String name, String serviceUuid) {
        this.address = address;
        this.name = name;
        this.serviceUuid = serviceUuid;
    }

    /** The credentials a security-2 session must present. */
    public void setSessionCredentials(String userName, String proofOfPossession) {
        this.userName = userName;
        this.proofOfPossession = proofOfPossession;
    }

    /** security 0 is an open network. */
    public void addNetwork(String ssid, int security, String password) {
        networks.add(new Network(ssid, security, password));
    }

    public void setAnswers(boolean answers) {
        this.answers = answers;
    }

    /** The network the device joined through provisioning, or null. */
    public String getJoinedSsid() {
        return joinedSsid;
    }

    static StandInDevice inRange(String address) {
        for (StandInDevice device : IN_RANGE) {
            if (device.address.equals(address)) {
                return device;
            }
        }
        return null;
    }

    Network network(String ssid) {
        for (Network network : networks) {
            if (network.ssid.equals(ssid)) {
                return network;
            }
        }
        return null;
    }

    /** BLE advertising data: flags, the complete local name if any, the 128-bit service UUID. */
    byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        if (name != null) {
            byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
            out.write(bytes.length + 1);
            out.write(0x09);
            out.write(bytes, 0, bytes.length);
        }
        UUID uuid = UUID.fromString(serviceUuid);
        out.write(17);
        out.write(0x07);
        for (int i = 0; i < 8; i++) {
            out.write((int) (uuid.getLeastSignificantBits() >>> (8 * i)));
        }
        for (int i = 0; i < 8; i++) {
            out.write((int) (uuid.getMostSignificantBits() >>> (8 * i)));
        }
        return out.toByteArray();
    }
}
