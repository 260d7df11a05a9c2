/*
 * Supplies the input objects bound to a workflow element, with a default method that gathers them
 * across many elements.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;

import java.util.Collection;
import java.util.List;

/**
 * Provides the matching inputs for a {@link WorkflowElement}.
 *
 * */
public interface WorkflowInputProvider<T> {

    List<T> getWorkflowInputForElement(WorkflowElement element);

    /**
     * Only input-action elements contribute; results are appended in element order, and duplicates
     * are kept.
     */
    default List<T> getAllInputs(Collection<? extends WorkflowElement> elements) {
        List<T> inputs = CreateList.of();
        for (WorkflowElement element : elements) {
            if (WorkflowBaseTool.isInputAction(element)) {
                inputs.addAll(getWorkflowInputForElement(element));
            }
        }
        return inputs;
    }

}
