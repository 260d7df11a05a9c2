/*
 * Describes one license server host, reached over HTTPS on a fixed port with fixed basic-auth
 * credentials, and builds its root URL from the host name.
 */
package com.zalvevio.framework.license.model;

import com.zalvevio.framework.network.WebServerEnvironment;

class LicenseeSaverServerEnvironment extends WebServerEnvironment {
    /**
     * Used both in getUrl and in the credentials' AuthScope, so the two always agree.
     */
    private static final int PORT_NUMBER = 443;
    private static final String USERNAME = "trialInfo";
    private static final String PASSWORD = "<PASSWORD>";

    private LicenseeSaverServerEnvironment(String hostName) {
        super(hostName);
    }

    public static LicenseeSaverServerEnvironment create(String hostName) {
        return new LicenseeSaverServerEnvironment(hostName);
    }

    public String getUrl() {
        return "https://" + getHostName() + ":" + PORT_NUMBER + "/";
    }

    public int getPortNumber() {
        return PORT_NUMBER;
    }

    public String getUsername() {
        return USERNAME;
    }

    public String getPassword() {
        return PASSWORD;
    }
}
