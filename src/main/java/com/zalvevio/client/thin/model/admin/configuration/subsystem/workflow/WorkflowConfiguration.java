/*
 * Server configuration subtype that carries a list of installed workflow plugins. The list starts
 * as an empty ArrayList, so the getter returns non-null until a caller stores null through the
 * setter.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WorkflowConfiguration extends ServerConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<InstalledWorkflowPlugin> installedWorkflowPlugins = new ArrayList<>();

    public WorkflowConfiguration() {
    }

    public List<InstalledWorkflowPlugin> getInstalledWorkflowPlugins() {
        // Returns the live list, not a copy, so a caller that adds to it changes this
        // configuration.
        return installedWorkflowPlugins;
    }

    public void setInstalledWorkflowPlugins(List<InstalledWorkflowPlugin> installedWorkflowPlugins) {
        this.installedWorkflowPlugins = installedWorkflowPlugins;
    }
}
