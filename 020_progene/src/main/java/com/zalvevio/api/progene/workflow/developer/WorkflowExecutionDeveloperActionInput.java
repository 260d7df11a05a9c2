/*
 * Input handed to a developer action: the workflow and its parameter retrieval.
 */
package com.zalvevio.api.progene.workflow.developer;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowParametersRetrieval;

public interface WorkflowExecutionDeveloperActionInput {
    Workflow getWorkflow();

    WorkflowParametersRetrieval getRetrieval();
}
