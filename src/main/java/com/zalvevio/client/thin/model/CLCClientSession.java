/*
 * A serialisable bean for one client session, sent through GWT RPC. It holds the client's host and
 * address, the server's name and port, the session id and timeout, the user's name and
 * metainformation, admin and GWT-context flags, the creation time and a context map.
 */
package com.zalvevio.client.thin.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.users.UserMetainformation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CLCClientSession implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String clientHost;
    private String clientIpAddress;
    /**
     * Milliseconds, unlike the timeout, which is kept in seconds.
     */
    private long creationTimeMiliSeconds;
    private String serverName;
    private int serverPort;
    /**
     * Starts as an empty map, so it is never null unless a caller sets null. The type is raw, so
     * its contents are unchecked.
     */
    private Map sessionContext = new HashMap();
    private String sessionId;
    private UserMetainformation userMetainformation;
    /**
     * Seconds, not milliseconds like the creation time.
     */
    private int userSessionTimeOutSeconds;
    private String username;
    private boolean admin;
    private boolean gwtContext;

    /**
     * A no-argument constructor is needed for GWT RPC to rebuild the object.
     */
    public CLCClientSession() {
    }

    public String getClientHost() {
        return clientHost;
    }

    public String getClientIpAddress() {
        return clientIpAddress;
    }

    public long getCreationTimeMiliSeconds() {
        return creationTimeMiliSeconds;
    }

    public String getServerName() {
        return serverName;
    }

    public int getServerPort() {
        return serverPort;
    }

    /**
     * Returns the stored map itself, so changes the caller makes show up in the session.
     */
    public Map getSessionContext() {
        return sessionContext;
    }

    public String getSessionId() {
        return sessionId;
    }

    public UserMetainformation getUserMetainformation() {
        return userMetainformation;
    }

    public int getUserSessionTimeOutSeconds() {
        return userSessionTimeOutSeconds;
    }

    public String getUsername() {
        return username;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isGwtContext() {
        return gwtContext;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setClientHost(String clientHost) {
        this.clientHost = clientHost;
    }

    public void setClientIpAddress(String clientIpAddress) {
        this.clientIpAddress = clientIpAddress;
    }

    public void setCreationTimeMiliSeconds(long creationTimeMiliSeconds) {
        this.creationTimeMiliSeconds = creationTimeMiliSeconds;
    }

    public void setGwtContext(boolean gwtContext) {
        this.gwtContext = gwtContext;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    /**
     * Accepts only a String-to-String HashMap, though the field is a raw Map. Passing null
     * replaces the initial empty map.
     */
    public void setSessionContext(HashMap<String,String> sessionContext) {
        this.sessionContext = sessionContext;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setUserMetainformation(UserMetainformation userMetainformation) {
        this.userMetainformation = userMetainformation;
    }

    public void setUserSessionTimeOutSeconds(int userSessionTimeOutSeconds) {
        this.userSessionTimeOutSeconds = userSessionTimeOutSeconds;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
