/*
 * Serializable status of one user, the element type of the array ServerStatus holds: username,
 * last login time, the user's processes and the list of that user's client sessions.
 */
package com.zalvevio.client.thin.model.admin;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.processes.UserProcesses;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserStatus implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list rather than null; the getter returns this same list, so callers can
     * add sessions in place.
     */
    private List<CLCClientSession> httpSessions = new ArrayList<>();
    /**
     * A long, 0 until set; this class gives it no unit or time zone.
     */
    private long lastLogin;
    private UserProcesses userJobs;
    private String username;

    public UserStatus() {
    }

    public List<CLCClientSession> getHttpSessions() {
        return httpSessions;
    }

    public long getLastLogin() {
        return lastLogin;
    }

    public UserProcesses getUserJobs() {
        return userJobs;
    }

    public String getUsername() {
        return username;
    }

    public void setHttpSessions(List<CLCClientSession> httpSessions) {
        this.httpSessions = httpSessions;
    }

    public void setLastLogin(long lastLogin) {
        this.lastLogin = lastLogin;
    }

    public void setUserJobs(UserProcesses userJobs) {
        this.userJobs = userJobs;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
