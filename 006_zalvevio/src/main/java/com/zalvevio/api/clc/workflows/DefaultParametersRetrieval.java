/*
 * Supplies workflow element parameters by reading them from the element as
 * WorkflowElementBeanParameterInternal.
 */
package com.zalvevio.api.clc.workflows;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowParametersRetrieval;

/**
 * The (default) parameter retrieval of type {@link WorkflowElementBeanParameterInternal}.
 */
public class DefaultParametersRetrieval implements WorkflowParametersRetrieval {

    @Override
    public WorkflowElementBeanParameterInternal getParameters(final WorkflowElement element) {
	// Throws ClassCastException if the element holds a parameter object of any other
	// WorkflowElementBeanParameter subclass.
	return WorkflowElementBeanParameterInternal.getFrom(element);
    }
}
