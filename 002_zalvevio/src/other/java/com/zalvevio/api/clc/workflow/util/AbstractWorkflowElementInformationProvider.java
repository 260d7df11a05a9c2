/*
 * Base migration provider bound to one workflow element. The element's current parameters are
 * converted once, on first request, into the old parameter set and cached. New values are written
 * back by replacing the element's parameters with an internal form built from them.
 */
package com.zalvevio.api.clc.workflow.util;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.migration.MigrationInformationProvider;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;

public abstract class AbstractWorkflowElementInformationProvider implements MigrationInformationProvider {

    protected final WorkflowElement workflowElement;
    private AlgoParameters oldParameters;

    protected AbstractWorkflowElementInformationProvider(WorkflowElement workflowElement) {
        this.workflowElement = workflowElement;
    }

    @Override
    public final AlgoParameters getOldAlgoParameters() {
        // setParameters does not reset this cache, so the old parameters stay as first read.
        if (oldParameters == null) {
            this.oldParameters = initOldParameters();
        }
        return oldParameters;
    }
    
    /**
     * Subclasses may override this to build the old set differently, and it is called at most once
     * per provider.
     */
    protected AlgoParameters initOldParameters() {
        return WorkflowBaseTool.toAlgoParameters(workflowElement);
    }

    @Override
    public final void setParameters(AlgoParameters new_values) {
        workflowElement.setParameters(WorkflowElementBeanParameterInternal.createFrom(new_values));
    }
    
}
