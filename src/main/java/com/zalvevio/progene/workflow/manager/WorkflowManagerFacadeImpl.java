package com.zalvevio.progene.workflow.manager;

import com.zalvevio.api.clc.workflow.WorkflowManagerFacade;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.free.workbench.WorkflowLocation;
import com.zalvevio.api.free.workbench.WorkflowManager;
import com.zalvevio.api.free.workbench.WorkflowUpdateChecker;

/**
 * Created by name from {@link WorkflowManagerFacade}. Gives each workbench manager one workflow
 * manager that keeps the workflows of the user's workflow folder and of the installed plugins.
 */
public class WorkflowManagerFacadeImpl extends WorkflowManagerFacade {

	private WorkbenchManager manager;

	private WorkflowManagerImpl workflowManager;

	@Override
	public synchronized WorkflowManager getWorkflowManager(WorkbenchManager manager) {
		if (workflowManager == null || this.manager != manager) {
			this.manager = manager;
			workflowManager = new WorkflowManagerImpl(manager);
			// The writable custom folder first: installs go to the first writable location.
			workflowManager.registerLocation(WorkflowLocation.CUSTOM_WORKFLOW_LOCATION);
			workflowManager.registerLocation(WorkflowLocation.PLUGIN_WORKFLOW_LOCATION);
			workflowManager.registerLocation(WorkflowLocation.DYNAMIC_PLUGIN_WORKFLOW_LOCATION);
		}
		return workflowManager;
	}

	@Override
	public WorkflowUpdateChecker getWorkflowUpdateChecker(WorkbenchManager workbenchManager) {
		return new WorkflowUpdateCheckerImpl(workbenchManager);
	}
}
