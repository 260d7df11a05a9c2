/*
 * Captioned action that runs on a workflow input, reports through a callback and may throw any
 * Exception.
 */
package com.zalvevio.api.progene.workflow.developer;

public interface WorkflowExecutionDeveloperAction {
    String getCaption();

    void execute(WorkflowExecutionDeveloperActionInput input,
                 WorkflowExecutionDeveloperActionCallback callback) throws Exception;
}
