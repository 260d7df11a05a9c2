/*
 * Builds an upstream wizard step from a given first step.
 */
package com.zalvevio.api.clc.workflow.upstream;

import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;

public interface UpstreamStepProvider {
    ClcWizardStepModel buildUpstreamStep(ClcWizardStepModel first);
}
