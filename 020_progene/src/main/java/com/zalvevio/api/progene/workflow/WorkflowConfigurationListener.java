package com.zalvevio.api.progene.workflow;

import com.zalvevio.api.base.workflow.WorkflowElement;

/**
 * The listener that gets the results of a workflow configuration.
 */
public interface WorkflowConfigurationListener {

    /**
     * Parameter-specific access to the results. This is called whenever a wizard step has been left and the configuration for
     * an algo has been finished,
     *
     * @param configure the whole configuration for the algorithm
     * @param element the workflow element for the algorithm
     */
    public void configurationFinished(final WorkflowConfigurationObject configure, final WorkflowElement element);

    /**
     * Called when the complete workflow has been configured
     */
    public void configurationDone();
}
