package com.zalvevio.api.base.workflow;

/**
 * Represents an object that can retrieve the parameters of a workflow element.
 */
public interface WorkflowParametersRetrieval {
    public Object getParameters(WorkflowElement element);
}
