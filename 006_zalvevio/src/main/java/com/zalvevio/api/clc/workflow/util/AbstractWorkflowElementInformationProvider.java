/*
 * Base for migration information about one workflow element: old parameters are read from the
 * element on first request and cached, and migrated parameters are written back onto the element.
 */
package com.zalvevio.api.clc.workflow.util;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.migration.MigrationInformationProvider;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;

public abstract class AbstractWorkflowElementInformationProvider implements MigrationInformationProvider {
    protected final WorkflowElement workflowElement;
    private AlgoParameters oldParameters;

    protected AbstractWorkflowElementInformationProvider(final WorkflowElement workflowElement) {
        this.workflowElement = workflowElement;
    }

    public final AlgoParameters getOldAlgoParameters() {
        // Only a non-null result is kept, so a null from initOldParameters is retried on the next
        // call.
        if (oldParameters == null) {
            oldParameters = initOldParameters();
        }
        return oldParameters;
    }

    /**
     * Subclasses may override this; the default converts the element's stored parameters.
     */
    protected AlgoParameters initOldParameters() {
        return WorkflowBaseTool.toAlgoParameters(workflowElement);
    }

    /**
     * Does not reset the cached old parameters, so getOldAlgoParameters keeps returning the values
     * read before migration.
     */
    public final void setParameters(AlgoParameters migratedParameters) {
        workflowElement.setParameters(WorkflowElementBeanParameterInternal.createFrom(migratedParameters));
    }
}
