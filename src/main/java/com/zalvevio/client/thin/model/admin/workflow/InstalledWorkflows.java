/*
 * Pairs the list of installed workflow plugins with a dependency report, serializable for Java and
 * GWT RPC. The list starts empty and the report starts null, so readers should expect a missing
 * report, but not a missing list unless a setter stored null.
 */
package com.zalvevio.client.thin.model.admin.workflow;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.InstalledWorkflowPlugin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InstalledWorkflows implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private WorkflowDependenciesReport dependenciesReport;
    private List<InstalledWorkflowPlugin> installedWorkflowPlugins = new ArrayList<>();

    public InstalledWorkflows() {
    }

    public WorkflowDependenciesReport getDependenciesReport() {
        return dependenciesReport;
    }

    public List<InstalledWorkflowPlugin> getInstalledWorkflowPlugins() {
        // Returns the live list, not a copy.
        return installedWorkflowPlugins;
    }

    public void setDependenciesReport(WorkflowDependenciesReport dependenciesReport) {
        this.dependenciesReport = dependenciesReport;
    }

    public void setInstalledWorkflowPlugins(List<InstalledWorkflowPlugin> installedWorkflowPlugins) {
        this.installedWorkflowPlugins = installedWorkflowPlugins;
    }
}
