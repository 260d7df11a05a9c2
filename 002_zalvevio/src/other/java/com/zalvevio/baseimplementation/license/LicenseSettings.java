/*
 * Holds the license connection settings (server use, auto-discovery, server address and port, the
 * borrow switch and an optional custom user name) and converts them to and from a Properties
 * object with lowercase keys. The no-argument constructor and a null Properties both take the
 * values from resetDefaults. The Properties constructor instead applies its own fallback for each
 * missing key; for 'autodiscover' that fallback is false, whereas resetDefaults sets true.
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

    /**
     * Initialize the settings with defaults
     */
    public LicenseSettings() {
        super();
        resetDefaults();
    }

    /**
     * Initialize from the Properties object
     */
    public LicenseSettings(Properties prop) {
        // A null Properties gives the same state as the no-argument constructor.
        if (prop==null) {
            resetDefaults();
            return;
        }
        // Only the exact lowercase text 'true' counts, so 'TRUE' or 'yes' reads as false.
        useServer = prop.getProperty("useserver", "false").equals("true");
        autoDiscover = prop.getProperty("autodiscover", "false").equals("true");
        serverIp = prop.getProperty("serverip", "");
        try {
            // A missing or non-numeric port falls back to 6200. An out-of-range number such as
            // 99999 is kept as it is.
            serverPort = Integer.parseInt(prop.getProperty("serverport", "6200"));
        }catch (Exception ex) { serverPort = 6200; }
        disableBorrow = prop.getProperty("disableborrow", "false").equals("true");
        useCustomUsername = prop.getProperty("usecustomusername", "false").equals("true");
        // The user name is trimmed only on this path; the field-by-field constructor stores it
        // exactly as given.
        username = prop.getProperty("username", "").trim();

    }

    /**
     * Stores every value as given, with no defaults, trimming or checks.
     */
    public LicenseSettings(boolean useServer, boolean autoDiscover,
                           String serverIp, int serverPort, boolean disableBorrow, boolean customUsername, String username) {
        super();
        this.useServer = useServer;
        this.autoDiscover = autoDiscover;
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.disableBorrow = disableBorrow;
        this.useCustomUsername = customUsername;
        this.username = username;
    }

    private void resetDefaults() {
        useServer=false;
        autoDiscover=true;
        serverIp="";
        serverPort=6200;
        disableBorrow = false;
        username = "";
        useCustomUsername = false;
    }

    public boolean isUseServer() {
        return useServer;
    }

    public boolean isAutoDiscover() {
        return autoDiscover;
    }

    public String getServerIp() {
        return serverIp;
    }

    public int getServerPort() {
        return serverPort;
    }

    public boolean isBorrowDisabled() {
        return disableBorrow;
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

    public void setBorrowDisabled(boolean disableBorrow) {
        this.disableBorrow = disableBorrow;
    }

    public String getUsername() {
        return username;
    }

    public boolean isUseCustomUsername() {
        return useCustomUsername;
    }

    /**
     * Returns the settings as a properties object
     */
    public Properties toProperties() {
        // Uses the same keys the Properties constructor reads, so the result can be loaded back.
        // Booleans are written as 'true' or 'false'. serverIp and username must be non-null here,
        // because Properties rejects null values.
        Properties p = new Properties();
        p.setProperty("useserver", ""+useServer);
        p.setProperty("autodiscover", ""+autoDiscover);
        p.setProperty("disableborrow", ""+disableBorrow);
        p.setProperty("serverip", serverIp);
        p.setProperty("serverport", ""+serverPort);
        p.setProperty("usecustomusername", ""+useCustomUsername);
        p.setProperty("username", username);
        return p;
    }
}
