/*
 * Holds a workflow's installed template command, its name and the list of per-element views the
 * factory built for it, as a plain mutable value object. Equality and hashing cover all three
 * fields, and each of them may be null.
 */
package com.zalvevio.api.clientserver.workflow;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;

import java.util.List;

public class WorkflowBeanCoherent {
    private List<WorkflowBeanCoherentElement> workflowBeanCoherentElements;
    private String name;
    private InstalledTemplateCommand installedWorkflowCommand ;

    /**
     * The arguments come in the order command, name, elements, which differs from the field order.
     * The list reference is stored as given, so any later change the caller makes through it shows
     * up here.
     */
    public WorkflowBeanCoherent(InstalledTemplateCommand installedWorkflowCommand, String name,List<WorkflowBeanCoherentElement> workflowEditableElements) {
        super();
        this.installedWorkflowCommand = installedWorkflowCommand;
        this.workflowBeanCoherentElements = workflowEditableElements;
        this.name = name;
    }
    public List<WorkflowBeanCoherentElement> getWorkflowBeanCoherentElements() {
        return workflowBeanCoherentElements;
    }
    public void setWorkflowBeanCoherentElements(
            List<WorkflowBeanCoherentElement> workflowEditableElements) {
        this.workflowBeanCoherentElements = workflowEditableElements;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public InstalledTemplateCommand getInstalledWorkflowCommand() {
        return installedWorkflowCommand;
    }
    public void setInstalledWorkflowCommand(InstalledTemplateCommand installedWorkflowCommand) {
        this.installedWorkflowCommand = installedWorkflowCommand;
    }
    @Override
    public int hashCode() {
        // Combines the three fields with the usual multiply-by-31 scheme, where a null field
        // counts as 0; with all three null the result is 31*(31*(31*1+0)+0)+0 = 29791. Every field
        // has a setter, so changing one after the object is placed in a hash-based collection
        // leaves it in the wrong bucket.
        final int prime = 31;
        int result = 1;
        result = prime
                * result
                + ((installedWorkflowCommand == null) ? 0
                : installedWorkflowCommand.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime
                * result
                + ((workflowBeanCoherentElements == null) ? 0
                : workflowBeanCoherentElements.hashCode());
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes means a subclass instance never equals a WorkflowBeanCoherent,
        // even when its field values are the same.
        if (getClass() != obj.getClass())
            return false;
        WorkflowBeanCoherent other = (WorkflowBeanCoherent) obj;
        if (installedWorkflowCommand == null) {
            if (other.installedWorkflowCommand != null)
                return false;
        } else if (!installedWorkflowCommand.equals(other.installedWorkflowCommand))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (workflowBeanCoherentElements == null) {
            if (other.workflowBeanCoherentElements != null)
                return false;
        } else if (!workflowBeanCoherentElements.equals(other.workflowBeanCoherentElements))
            return false;
        return true;
    }
    @Override
    public String toString() {
        return "WorkflowBeanCoherent [workflowBeanCoherentElements="
                + workflowBeanCoherentElements + ", name=" + name
                + ", installedWorkflowCommand=" + installedWorkflowCommand
                + "]";
    }
}
