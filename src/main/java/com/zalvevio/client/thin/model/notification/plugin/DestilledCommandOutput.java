/*
 * Result that ICommandOutputDestiller.getDestilledOutput returns: the output objects a process
 * produced, as ProcessOutputObject entries, plus a list of ClcProcessReflection statuses.
 */
package com.zalvevio.client.thin.model.notification.plugin;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DestilledCommandOutput implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both lists start empty and are returned live, so a destiller can fill them through the
     * getters without calling the setters.
     */
    private List<ProcessOutputObject> outputObjects = new ArrayList<>();
    private List<ClcProcessReflection> processStatuses = new ArrayList<>();

    public DestilledCommandOutput() {
    }

    public List<ProcessOutputObject> getOutputObjects() {
        return outputObjects;
    }

    public List<ClcProcessReflection> getProcessStatuses() {
        return processStatuses;
    }

    public void setOutputObjects(List<ProcessOutputObject> outputObjects) {
        this.outputObjects = outputObjects;
    }

    public void setProcessStatuses(List<ClcProcessReflection> processStatuses) {
        this.processStatuses = processStatuses;
    }
}
