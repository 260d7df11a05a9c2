package com.zalvevio.progene.base.workflow.editor;

import com.zalvevio.api.base.workflow.WorkflowIdentifiable;
import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * An object that has a place in the execution order of a workflow.
 */
public interface WorkflowNumbered extends ClcObject, WorkflowIdentifiable {

    /**
     * Set the execution number of the element. The number indicates the
     * order in which the elements in the workflow are executed.
     *
     * @param executionNumber the execution number
     */
    void setExecutionNumber(int executionNumber);
}
