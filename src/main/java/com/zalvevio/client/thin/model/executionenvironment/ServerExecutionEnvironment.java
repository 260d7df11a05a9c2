/*
 * Base data holder for a server execution environment. It carries the assigned resources and a
 * shadow process id, both null until their setters run, and the subclasses in this package add
 * their own fields. The two interfaces let it travel by Java serialization and by GWT RPC.
 */
package com.zalvevio.client.thin.model.executionenvironment;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.command.pipeline.AssignedResources;

import java.io.Serializable;

public class ServerExecutionEnvironment implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private AssignedResources assignedResources;
    private String shadowProcessId;

    public ServerExecutionEnvironment() {
    }

    public AssignedResources getAssignedResources() {
        return assignedResources;
    }

    public String getShadowProcessId() {
        return shadowProcessId;
    }

    public void setAssignedResources(AssignedResources assignedResources) {
        this.assignedResources = assignedResources;
    }

    public void setShadowProcessId(String shadowProcessId) {
        this.shadowProcessId = shadowProcessId;
    }
}
