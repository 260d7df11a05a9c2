/*
 * Entry point for workflows with control elements. It checks whether a workflow has controls,
 * builds a job that runs such a workflow in a given context, and transforms an automatic-import
 * bean, a step that may throw ImportTransformerException.
 */
package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowJob;
import com.zalvevio.api.clc.base.workflow.importer.AutomaticImportHandler;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;

public interface WorkflowTransformationFacade {

    public boolean hasControls(Workflow workflow);

    public <T> WorkflowJob createControlWorkflowJob(Workflow workflow,
                                                    ControlWorkflowJobContext<T> context);

    public AutomaticImportResult handleAutomaticImport(WorkflowBean automaticImport, AutomaticImportHandler automaticImportHandler) throws ImportTransformerException;

}
