package com.zalvevio.api.clc.workflow;

/**
 * An entrypoint into miscellaneous functionality regarding workflows in the workbench.
 *
 * Methods in this interface is as well an isolation layer between Workflow.Free and progene,
 * allowing for plugins to access functionality which they otherwise shouldn't access.
 */
public interface WorkbenchWorkflowFacade {

    /**
     * Get a populator for creating a copy of a workflow.
     */
    public CopyOfWorkflowPopulator beginCopyOfWorkflow();

}
