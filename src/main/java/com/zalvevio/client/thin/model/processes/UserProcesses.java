/*
 * Wraps an array of process descriptions. Unlike ServerProcessManagerProcesses, it uses a plain
 * array that stays null until setUserProcesses is called, so readers must check for null before
 * iterating.
 */
package com.zalvevio.client.thin.model.processes;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class UserProcesses implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private ClcProcessReflection[] userProcesses;

    public UserProcesses() {
    }

    public ClcProcessReflection[] getUserProcesses() {
        return userProcesses;
    }

    public void setUserProcesses(ClcProcessReflection[] userProcesses) {
        this.userProcesses = userProcesses;
    }
}
