/*
 * Groups process descriptions into two lists, one for queued and one for running processes, both
 * declared with the concrete ArrayList type. Nothing stops the same ClcProcessReflection from
 * appearing in both lists.
 */
package com.zalvevio.client.thin.model.processes;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;

public class ServerProcessManagerProcesses implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both lists start empty, and the setters store the given list objects themselves rather than
     * copies.
     */
    private ArrayList<ClcProcessReflection> queuedProcesses = new ArrayList<>();
    private ArrayList<ClcProcessReflection> runningProcesses = new ArrayList<>();

    public ServerProcessManagerProcesses() {
    }

    public ArrayList<ClcProcessReflection> getQueuedProcesses() {
        return queuedProcesses;
    }

    public ArrayList<ClcProcessReflection> getRunningProcesses() {
        return runningProcesses;
    }

    public void setQueuedProcesses(ArrayList<ClcProcessReflection> queuedProcesses) {
        this.queuedProcesses = queuedProcesses;
    }

    public void setRunningProcesses(ArrayList<ClcProcessReflection> runningProcesses) {
        this.runningProcesses = runningProcesses;
    }
}
