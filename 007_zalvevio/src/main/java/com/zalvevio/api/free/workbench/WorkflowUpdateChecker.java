/*
 * Contract for checking workflows for updates, listing those that need one, and recording or
 * clearing skipped updates.
 */
package com.zalvevio.api.free.workbench;

import com.zalvevio.api.base.workflow.InstallableWorkflow;

import java.util.Collection;

public interface WorkflowUpdateChecker {
	String KEY_SKIPPED = "com.zalvevio.workflow.SkippedWorkflowUpdates";

	boolean checkWorkflowUpdates();

	Collection<InstallableWorkflow> getWorkflowsNeedingUpdate();

	void clearSkippedWorkflowUpdates();

	void skipUpdates();
}
