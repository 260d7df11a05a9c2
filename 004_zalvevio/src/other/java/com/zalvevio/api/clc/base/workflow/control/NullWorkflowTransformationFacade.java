/*
 * No-op facade used as a fallback: it reports that no workflow has controls and returns the empty
 * import result. The private constructor keeps NULL_INSTANCE as the only instance.
 */
package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowJob;
import com.zalvevio.api.clc.base.workflow.importer.AutomaticImportHandler;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;

public class NullWorkflowTransformationFacade implements WorkflowTransformationFacade {

    public static final WorkflowTransformationFacade NULL_INSTANCE = new NullWorkflowTransformationFacade();

    private NullWorkflowTransformationFacade() {}

    @Override
    public boolean hasControls(Workflow workflow) {
        return false;
    }

    @Override
    public <T> WorkflowJob createControlWorkflowJob(Workflow workflow, ControlWorkflowJobContext<T> controlWorkflowJobContext) {
        // Callers are expected to check hasControls first; because that returns false here,
        // reaching this method throws.
        throw new UnsupportedOperationException("Did not expect this to be called");
    }

    @Override
    public AutomaticImportResult handleAutomaticImport(WorkflowBean workflowBean, AutomaticImportHandler automaticImportHandler) {
        return NullAutomaticImportResult.NULL_INSTANCE;
    }
}
