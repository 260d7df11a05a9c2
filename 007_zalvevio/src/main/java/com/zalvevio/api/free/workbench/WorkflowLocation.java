/*
 * Describes a directory that holds workflows, together with a flag saying whether it may be
 * written to. Three shared instances are built once when the class loads, from paths that the
 * location manager factory returns, and only the custom workflow location is writable. Equality
 * and hashing use the path alone, so two locations with the same path but different flags count as
 * equal. getToolTip formats a workflow's name, version, organization and description as tooltip
 * text.
 */
package com.zalvevio.api.free.workbench;

import com.zalvevio.api.clc.location.LocationManagerFactory;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowIdClassification;

import java.nio.file.Path;
import java.nio.file.Paths;

public class WorkflowLocation {
	
	/**
	 * These paths are resolved once at class load, so later changes to the manager's location
	 * strings do not move them.
	 */
	public static final WorkflowLocation CUSTOM_WORKFLOW_LOCATION = new WorkflowLocation(Paths.get(LocationManagerFactory.getInstance().getWorkflowLocation()), true);
	public static final WorkflowLocation PLUGIN_WORKFLOW_LOCATION = new WorkflowLocation(Paths.get(LocationManagerFactory.getInstance().getPluginLocation()), false);
	public static final WorkflowLocation DYNAMIC_PLUGIN_WORKFLOW_LOCATION = new WorkflowLocation(Paths.get(LocationManagerFactory.getInstance().getDynamicPluginLocation()), false);
	
	private final Path path;
	private final boolean writeable;
	
	public WorkflowLocation(Path path, boolean writeable) {
		super();
		this.path = path;
		this.writeable = writeable;
	}
	
	public final Path getPath() {
		return path;
	}
	
	public final boolean isWritable() {
		return writeable;
	}
	
	public String getToolTip(Workflow workflow) {
		String title = workflow.getName();
		String organization = WorkflowIdClassification.getOrganizationFromPluginId(workflow.getUniqueId(), title);
		// For a workflow named Sort whose version prints as 2, from organization org, this gives
		// Sort v2 (org), and the description follows after an HTML line break.
		String tooltipTitle = title + " v" + workflow.getVersion() + " (" + organization + ")";
		return StringTools.getTooltipText(tooltipTitle + "<br>" + workflow.getDescription());
	}
	
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		return result;
	}
	
	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WorkflowLocation other = (WorkflowLocation) obj;
		if (path == null) {
			if (other.path != null) 
				return false;
		} else if (!path.equals(other.path)) 
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return "WorkflowLocation [path=" + path + ", readable=" + writeable + "]";
	}
	
}
