/*
 * Holds how the program reaches a license server: whether to use one, whether to find it
 * automatically, its address and port, whether borrowing is disabled and an optional custom
 * username. Values come from built-in defaults, from a Properties object under lowercase keys, or
 * from explicit arguments, and toProperties writes them back under the same keys.
 */
package com.zalvevio.baseimplementation.license;

import java.util.Properties;

public class LicenseSettings {
    private boolean useServer;
    private boolean autoDiscover;
    private String serverIp;
    private int serverPort;
    private boolean disableBorrow;
    private boolean useCustomUsername;
    private String username;

    public LicenseSettings() {
        this.applyDefaults();
    }

    /**
     * Booleans are true only for the exact text "true", so "TRUE" or "yes" read as false. A
     * missing autodiscover key gives false here, while a null Properties goes through
     * applyDefaults and gives true.
     */
    public LicenseSettings(Properties sp) {
        if (sp == null) {
            this.applyDefaults();
        } else {
            this.useServer = sp.getProperty("useserver", "false").equals("true");
            this.autoDiscover = sp.getProperty("autodiscover", "false").equals("true");
            this.serverIp = sp.getProperty("serverip", "");

            try {
                // A port that is not an integer, such as "abc", falls back to 6200, the same value
                // used when the key is missing.
                this.serverPort = Integer.parseInt(sp.getProperty("serverport", "6200"));
            } catch (Exception ex) {
                this.serverPort = 6200;
            }

            this.disableBorrow = sp.getProperty("disableborrow", "false").equals("true");
            this.useCustomUsername = sp.getProperty("usecustomusername", "false").equals("true");
            // Surrounding spaces are removed from the username.
            this.username = sp.getProperty("username", "").trim();
        }
    }

    public LicenseSettings(boolean useServer, boolean autodiscover, String serverIp, int serverPort, boolean disableBorrow, boolean usecustomusername, String username) {
        this.useServer = useServer;
        this.autoDiscover = autodiscover;
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.disableBorrow = disableBorrow;
        this.useCustomUsername = usecustomusername;
        this.username = username;
    }

    private void applyDefaults() {
        this.useServer = false;
        this.autoDiscover = true;
        this.serverIp = "";
        this.serverPort = 6200;
        this.disableBorrow = false;
        this.username = "";
        this.useCustomUsername = false;
    }

    public boolean isUseServer() {
        return this.useServer;
    }

    public boolean isAutoDiscover() {
        return this.autoDiscover;
    }

    public String getServerIp() {
        return this.serverIp;
    }

    public int getServerPort() {
        return this.serverPort;
    }

    public boolean isDisableBorrow() {
        return this.disableBorrow;
    }

    public void setUseServer(boolean useServer) {
        this.useServer = useServer;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public void setDisableBorrow(boolean disableBorrow) {
        this.disableBorrow = disableBorrow;
    }

    public String getUsername() {
        return this.username;
    }

    public boolean isUseCustomUsername() {
        return this.useCustomUsername;
    }

    /**
     * Writes the same keys the Properties constructor reads, with booleans as "true" or "false",
     * so the result can be passed back to that constructor.
     */
    public Properties toProperties() {
        Properties sp = new Properties();
        sp.setProperty("useserver", "" + this.useServer);
        sp.setProperty("autodiscover", "" + this.autoDiscover);
        sp.setProperty("disableborrow", "" + this.disableBorrow);
        sp.setProperty("serverip", this.serverIp);
        sp.setProperty("serverport", "" + this.serverPort);
        sp.setProperty("usecustomusername", "" + this.useCustomUsername);
        sp.setProperty("username", this.username);
        return sp;
    }
}
