/*
 * Lets a developer action ask its caller to open a workflow or to handle shortcomings in the
 * editor after a split or an auto-import.
 */
package com.zalvevio.api.progene.workflow.developer;

import com.zalvevio.api.base.workflow.Workflow;

public interface WorkflowExecutionDeveloperActionCallback {
    void open(Workflow workflow);

    void handleShortcomingsInEditorAfterSplit(Workflow workflow);

    void handleShortcomingsInEditorAfterAutoImport(Workflow workflow);
}
