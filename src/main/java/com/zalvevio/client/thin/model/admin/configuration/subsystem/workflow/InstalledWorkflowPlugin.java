/*
 * Pairs an installed template command with its plugin descriptor in one bean that both Java
 * serialization and GWT RPC can carry. Both references are null after the no-argument constructor,
 * and the setters store the given objects as they are, without copying or checking them.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;

import java.io.Serializable;

public class InstalledWorkflowPlugin implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * The field is typed as InstalledTemplateCommand rather than a workflow-only type, so any
     * installed template command can be stored here.
     */
    private InstalledTemplateCommand installedWorkflowCommand;
    private ThinPluginDescriptor workflowPluginDescriptor;

    public InstalledWorkflowPlugin() {
    }

    public InstalledTemplateCommand getInstalledWorkflowCommand() {
        return installedWorkflowCommand;
    }

    public ThinPluginDescriptor getWorkflowPluginDescriptor() {
        return workflowPluginDescriptor;
    }

    public void setInstalledWorkflowCommand(InstalledTemplateCommand installedWorkflowCommand) {
        this.installedWorkflowCommand = installedWorkflowCommand;
    }

    public void setWorkflowPluginDescriptor(ThinPluginDescriptor workflowPluginDescriptor) {
        this.workflowPluginDescriptor = workflowPluginDescriptor;
    }
}
