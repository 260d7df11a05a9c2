// Stand-in for the LM-X licence client (com.xformation.lmx.Lmx) with no licence: every checkout,
// checkin, heartbeat and feature query is refused with LMX_FEATURE_NOT_FOUND, and every feature reads
// as expired or not held. No option, path, licence string or environment setting grants a licence.
package com.xformation.lmx;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HexFormat;

public class Lmx {

    public void init() {
    }

    public void setOption(LmxSettings option, int value) {
    }

    public void setOption(LmxSettings option, String value) {
    }

    public void putEnv(String assignment) {
    }

    /**
     * The hardware address of the first network interface that has one, as "ETHERNET=" and hex
     * digits; "" when there is none.
     */
    public String getHostidSimple(LmxHostidType type) {
        try {
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = n.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    return "ETHERNET=" + HexFormat.of().formatHex(mac);
                }
            }
        } catch (SocketException e) {
            // no interface list, no host id
        }
        return "";
    }

    public void checkout(String feature, int majorVersion, int minorVersion, int count) throws LmxException {
        throw notFound(feature);
    }

    public void checkin(String feature, int count) throws LmxException {
        throw notFound(feature);
    }

    public void heartbeat(String feature) throws LmxException {
        throw notFound(feature);
    }

    public LmxFeatureInfo getFeatureInfo(String feature) throws LmxException {
        throw notFound(feature);
    }

    /**
     * Hours until the feature expires; always -1, expired or not held.
     */
    public int getExpireTime(String feature) {
        return -1;
    }

    public void free() {
    }

    private static LmxException notFound(String feature) {
        return new LmxException(LmxStatus.LMX_FEATURE_NOT_FOUND, "Feature not found: " + feature);
    }
}
