/*
 * Plain mutable holder for the details of one user HTTP session: id, user, timeout, creation time,
 * admin flag, client and server addresses, a string context map and user metainformation.
 * createClientSession copies every field except userLogout into a new CLCClientSession for the
 * client model. equals and hashCode cover all thirteen fields, so any setter call can change both.
 */
package com.zalvevio.server.model;

import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.users.UserMetainformation;

import java.util.HashMap;

/**
 * Each setter replaces one field with no checks, and null is accepted for every reference field.
 */
public class CLCServerHttpSession {

    private String sessionId;
    private String userName;
    /**
     * Kept in seconds, whereas the creation time next to it is in milliseconds.
     */
    private int userSessionTimeOutSeconds;
    private long creationTimeMiliSeconds;
    private boolean admin;
    /**
     * Stored as the given reference; neither the setter nor the getter copies it, so later changes
     * to the map show up here.
     */
    private HashMap<String, String> clientSessionContext;
    /**
     * Starts false and changes only through setUserLogout; it is not carried into the client
     * session.
     */
    private boolean userLogout = false;
    private String clientIpAddress;
    private boolean gwtContext;
    private String clientHost;
    private String serverName;
    /**
     * Stays 0 until set, and 0 then takes part in equals and hashCode like any other port.
     */
    private int serverPort;
    private UserMetainformation userMetainformation;

    /**
     * @return the clientSessionContext
     */
    public HashMap<String, String> getClientSessionContext() {
        // Returns the stored map itself, so a caller that changes it also changes this session's
        // equals and hashCode.
        return clientSessionContext;
    }

    /**
     * @param clientSessionContext
     *            the clientSessionContext to set
     */
    public void setClientSessionContext(
            HashMap<String, String> clientSessionContext) {
        // Keeps the caller's map as it is; a null here is handled by equals and hashCode as a null
        // field.
        this.clientSessionContext = clientSessionContext;
    }

    /**
     * @return the username
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param username
     *            the username to set
     */
    public void setUserName(String username) {
        this.userName = username;
    }

    /**
     * @return the creationTimeMiliSeconds
     */
    public long getCreationTimeMiliSeconds() {
        return creationTimeMiliSeconds;
    }

    /**
     * @param creationTimeMiliSeconds
     *            the creationTimeMiliSeconds to set
     */
    public void setCreationTimeMiliSeconds(long creationTimeMiliSeconds) {
        this.creationTimeMiliSeconds = creationTimeMiliSeconds;
    }

    /**
     * @return the sessionId
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * @param sessionId
     *            the sessionId to set
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * @return the userSessionTimeOutSeconds
     */
    public int getUserSessionTimeOutSeconds() {
        return userSessionTimeOutSeconds;
    }

    /**
     * @param userSessionTimeOutSeconds
     *            the userSessionTimeOutSeconds to set
     */
    public void setUserSessionTimeOutSeconds(int userSessionTimeOutSeconds) {
        this.userSessionTimeOutSeconds = userSessionTimeOutSeconds;
    }

    /**
     * @return the admin
     */
    public boolean isAdmin() {
        return admin;
    }

    /**
     * @param admin the admin to set
     */
    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    /**
     * The new object is filled through this class's own getters, field by field.
     */
    public CLCClientSession createClientSession() {
        CLCClientSession cls = new CLCClientSession();
        cls.setCreationTimeMiliSeconds(getCreationTimeMiliSeconds());
        cls.setSessionId(getSessionId());
        cls.setUserSessionTimeOutSeconds(getUserSessionTimeOutSeconds());
        cls.setUsername(getUserName());
        cls.setAdmin(isAdmin());
        // The client session gets the same map reference this object holds.
        cls.setSessionContext(getClientSessionContext());
        cls.setClientIpAddress(getClientIpAddress());
        cls.setGwtContext(isGwtContext());
        cls.setClientHost(getClientHost());
        cls.setServerName(getServerName());
        cls.setServerPort(getServerPort());
        cls.setUserMetainformation(getUserMetainformation());
        return cls;
    }

    /**
     * @return the userLogout
     */
    public boolean isUserLogout() {
        return userLogout;
    }

    /**
     * @param userLogout
     *            the userLogout to set
     */
    public void setUserLogout(boolean userLogout) {
        this.userLogout = userLogout;
    }

    /**
     * @param clientIpAddress
     *            the clientIpAddress to set
     */
    public void setClientIpAddress(String clientIpAddress) {
        this.clientIpAddress = clientIpAddress;
    }

    /**
     * @return the clientIpAddress
     */
    public String getClientIpAddress() {
        return clientIpAddress;
    }

    /**
     * @return the gwtContext
     */
    public boolean isGwtContext() {
        return gwtContext;
    }

    /**
     * @param gwtContext the gwtContext to set
     */
    public void setGwtContext(boolean gwtContext) {
        this.gwtContext = gwtContext;
    }

    /**
     * @param clientHost the clientHost to set
     */
    public void setClientHost(String clientHost) {
        this.clientHost = clientHost;
    }

    /**
     * @return the clientHost
     */
    public String getClientHost() {
        return clientHost;
    }

    /**
     * @return the serverName
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * @param serverName the serverName to set
     */
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * @return the serverPort
     */
    public int getServerPort() {
        return serverPort;
    }

    /**
     * @param serverPort the serverPort to set
     */
    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    /**
     * @return the userMetainformation
     */
    public UserMetainformation getUserMetainformation() {
        return userMetainformation;
    }

    /**
     * @param userMetainformation the userMetainformation to set
     */
    public void setUserMetainformation(UserMetainformation userMetainformation) {
        this.userMetainformation = userMetainformation;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds each field into the result by multiplying by 31 and adding the field's hash, with
        // 0 used for a null reference.
        result = prime * result
                + ((clientHost == null) ? 0 : clientHost.hashCode());
        result = prime * result
                + ((clientIpAddress == null) ? 0 : clientIpAddress.hashCode());
        result = prime
                * result
                + ((clientSessionContext == null) ? 0 : clientSessionContext
                        .hashCode());
        // The long is folded by XOR of its high and low 32 bits; for example 4294967301 (2^32 + 5)
        // becomes (2^32 + 5) ^ 1 = 2^32 + 4, which the int cast truncates to 4.
        result = prime
                * result
                + (int) (creationTimeMiliSeconds ^ (creationTimeMiliSeconds >>> 32));
        // 1231 for true and 1237 for false, the same values Boolean.hashCode uses.
        result = prime * result + (admin? 1231 : 1237);
        result = prime * result + (gwtContext ? 1231 : 1237);
        result = prime * result + (userLogout ? 1231 : 1237);
        result = prime * result
                + ((serverName == null) ? 0 : serverName.hashCode());
        result = prime * result + serverPort;
        result = prime * result
                + ((sessionId == null) ? 0 : sessionId.hashCode());
        result = prime
                * result
                + ((userMetainformation == null) ? 0 : userMetainformation
                        .hashCode());
        result = prime * result
                + ((userName == null) ? 0 : userName.hashCode());
        // The hash depends on every mutable field, so an instance used as a key in a hash-based
        // collection must not be changed while it is stored there.
        result = prime * result + userSessionTimeOutSeconds;
        return result;
    }

    /**
     * Every field counts, userLogout included, so two snapshots of the same session id differ once
     * one of them is marked as logged out.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CLCServerHttpSession other = (CLCServerHttpSession) obj;
        // Reference fields are compared with the null-safe pattern: both null counts as equal and
        // one null as unequal.
        if (clientHost == null) {
            if (other.clientHost != null)
                return false;
        } else if (!clientHost.equals(other.clientHost))
            return false;
        if (clientIpAddress == null) {
            if (other.clientIpAddress != null)
                return false;
        } else if (!clientIpAddress.equals(other.clientIpAddress))
            return false;
        if (clientSessionContext == null) {
            if (other.clientSessionContext != null)
                return false;
        } else if (!clientSessionContext.equals(other.clientSessionContext))
            return false;
        if (creationTimeMiliSeconds != other.creationTimeMiliSeconds)
            return false;
        if (admin != other.admin)
            return false;
        if (gwtContext != other.gwtContext)
            return false;
        if (userLogout != other.userLogout)
            return false;
        if (serverName == null) {
            if (other.serverName != null)
                return false;
        } else if (!serverName.equals(other.serverName))
            return false;
        if (serverPort != other.serverPort)
            return false;
        if (sessionId == null) {
            if (other.sessionId != null)
                return false;
        } else if (!sessionId.equals(other.sessionId))
            return false;
        if (userMetainformation == null) {
            if (other.userMetainformation != null)
                return false;
        } else if (!userMetainformation.equals(other.userMetainformation))
            return false;
        if (userName == null) {
            if (other.userName != null)
                return false;
        } else if (!userName.equals(other.userName))
            return false;
        if (userSessionTimeOutSeconds != other.userSessionTimeOutSeconds)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Lists every field, the context map and metainformation included, so the log output
        // carries whatever those hold.
        return "CLCServerHttpSession [sessionId=" + sessionId + ", userName="
                + userName + ", userSessionTimeOutSeconds="
                + userSessionTimeOutSeconds + ", creationTimeMiliSeconds="
                + creationTimeMiliSeconds + ", isAdmin=" + admin
                + ", clientSessionContext=" + clientSessionContext
                + ", isUserLogout=" + userLogout + ", clientIpAddress="
                + clientIpAddress + ", isGwtContext=" + gwtContext
                + ", clientHost=" + clientHost + ", serverName=" + serverName
                + ", serverPort=" + serverPort + ", userMetainformation="
                + userMetainformation + "]";
    }

}
