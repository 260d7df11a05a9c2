/*
 * Supplies the input objects attached to workflow input-action elements. getAllInputs
 * concatenates, in iteration order, the lists of every input action in the collection and ignores
 * all other elements.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;

import java.util.Collection;
import java.util.List;

public interface WorkflowInputProvider<T> {

    public List<T> getWorkflowInputForElement(WorkflowElement inputElement);

    default public List<T> getAllInputs(Collection<? extends WorkflowElement> elements) {
        List<T> result = CreateList.of();
        for (WorkflowElement each : elements) {
            if (WorkflowBaseTool.isInputAction(each)) {
                result.addAll(getWorkflowInputForElement(each));
            }
        }
        return result;
    }
}
