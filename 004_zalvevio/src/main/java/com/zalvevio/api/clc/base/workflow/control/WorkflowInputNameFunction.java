package com.zalvevio.api.clc.base.workflow.control;

/**
 * Maps an input source of type T to the name of its workflow input.
 */
public interface WorkflowInputNameFunction<T> {

    /**
     * Gets a name representative of the object, used to get the workflow element's name for a {@link com.zalvevio.api.clc.base.workflow.execution.WorkflowInput}
     * @param source The object that supplied input to the workflow element
     * @return The name of the workflow input
     */
    String getName(T source);
}
