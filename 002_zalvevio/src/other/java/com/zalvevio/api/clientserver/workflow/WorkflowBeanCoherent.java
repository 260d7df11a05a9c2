/*
 * Groups an installed template command, a name and an ordered list of elements into one mutable
 * value object. Equality and hashing cover all three fields. The constructor sets the fields
 * together, and setters can replace them one at a time; nothing checks them for null.
 */
package com.zalvevio.api.clientserver.workflow;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;

import java.util.List;

/**
 * This class represents a coherent workflow
 * 
 *
 */
public class WorkflowBeanCoherent {

	private List<WorkflowBeanCoherentElement> workflowBeanCoherentElements;
	private String name;
	private InstalledTemplateCommand installedWorkflowCommand;

	public WorkflowBeanCoherent(final InstalledTemplateCommand installedWorkflowCommand, final String name,
			final List<WorkflowBeanCoherentElement> workflowBeanCoherentElements) {
		// The list is stored as passed, not copied, so later changes the caller makes to it show
		// up here and alter equals and hashCode.
		this.installedWorkflowCommand = installedWorkflowCommand;
		this.workflowBeanCoherentElements = workflowBeanCoherentElements;
		this.name = name;
	}
	/**
	 * @return the workflowBeanCoherentElements
	 */
	public List<WorkflowBeanCoherentElement> getWorkflowBeanCoherentElements() {
		return workflowBeanCoherentElements;
	}

	/**
	 * @param workflowBeanCoherentElements the workflowBeanCoherentElements to set
	 */
	public void setWorkflowBeanCoherentElements(final List<WorkflowBeanCoherentElement> workflowBeanCoherentElements) {
		this.workflowBeanCoherentElements = workflowBeanCoherentElements;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * @return the installedWorkflowCommand
	 */
	public InstalledTemplateCommand getInstalledWorkflowCommand() {
		return installedWorkflowCommand;
	}

	/**
	 * @param installedWorkflowCommand the installedWorkflowCommand to set
	 */
	public void setInstalledWorkflowCommand(final InstalledTemplateCommand installedWorkflowCommand) {
		this.installedWorkflowCommand = installedWorkflowCommand;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// A multiplier-31 fold over command, name and element list, in that order, where a null
		// field adds 0. Every field is mutable, so changing one after the object is put in a
		// hash-based collection leaves it filed under its old hash.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((installedWorkflowCommand == null) ? 0 : installedWorkflowCommand.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((workflowBeanCoherentElements == null) ? 0 : workflowBeanCoherentElements.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The exact class must match, so an instance of a subclass is never equal to one of this
		// class, which keeps equals symmetric.
		if (getClass() != obj.getClass()) {
			return false;
		}
		WorkflowBeanCoherent other = (WorkflowBeanCoherent)obj;
		if (installedWorkflowCommand == null) {
			if (other.installedWorkflowCommand != null) {
				return false;
			}
		} else if (!installedWorkflowCommand.equals(other.installedWorkflowCommand)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		// List equality compares elements in order using WorkflowBeanCoherentElement.equals. Two
		// workflows holding the same elements in a different order are therefore not equal.
		if (workflowBeanCoherentElements == null) {
			if (other.workflowBeanCoherentElements != null) {
				return false;
			}
		} else if (!workflowBeanCoherentElements.equals(other.workflowBeanCoherentElements)) {
			return false;
		}
		return true;
	}
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 
	 */
	@Override
	public String toString() {
		// The field order printed here differs from the order used in hashCode and equals, which
		// has no effect on either.
		StringBuilder builder = new StringBuilder();
		builder.append("WorkflowBeanCoherent [workflowBeanCoherentElements=");
		builder.append(workflowBeanCoherentElements);
		builder.append(", name=");
		builder.append(name);
		builder.append(", installedWorkflowCommand=");
		builder.append(installedWorkflowCommand);
		builder.append("]");
		return builder.toString();
	}	
}
