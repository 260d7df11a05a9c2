package com.zalvevio.api.clc.workflow.upstream;

/**
 * Registered in UpstreamOfBatchContributorRegistry. Each contributor decides on its own whether
 * its steps apply.
 */
public interface UpstreamOfBatchContributor {
    /**
     * Adds wizard steps if the contributor finds them applicable in the current context.
     *
     * @param input The "input holder" for the current context.
     */
    void addWizardStepsIfApplicable(UpstreamOfBatchContributorInput input);
}
