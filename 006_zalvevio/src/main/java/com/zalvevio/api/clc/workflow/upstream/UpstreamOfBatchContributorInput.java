package com.zalvevio.api.clc.workflow.upstream;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;

/**
 * Context handed to each contributor: the current workflow, a receiver for the chosen source,
 * access to element parameters, default step building, key checks, and a place to add step
 * providers.
 */
public interface UpstreamOfBatchContributorInput {
    /**
     * Get the current workflow in use.
     *
     * @return The current workflow in use
     */
    Workflow getWorkflow();

    /**
     * Get the receiver of the source configurations.
     *
     * @return A receiver that supports setting the source
     */
    UpstreamBatchConfigurationSourceReceiver getUpstreamBatchConfigurationSourceReceiver();

    /**
     * @return The source of algo parameters for workflow elements
     */
    UpstreamAlgoParametersSource getAlgoParametersSource();

    /**
     * Builds the default step for the given element.
     *
     * @param node The element to build the step for
     * @param clcWizardStepModel The preceding step
     * @return The built step
     */
    ClcWizardStepModel buildDefaultStep(WorkflowElement node, ClcWizardStepModel clcWizardStepModel);

    /**
     * @param element The element to test
     * @return Test if we in some way have keys to check
     */
    boolean hasKeysToCheck(WorkflowElement element);

    /**
     * Add a step provider to the step context.
     *
     * @param upstreamStepProvider
     */
    public void addUpstreamStepProvider(UpstreamStepProvider upstreamStepProvider);

}
