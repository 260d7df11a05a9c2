package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;

/**
 * Adds a way to make one input element ignore the values held in its parent context.
 */
public interface ExternallyGivenAlgoParametersAccessor extends AlgoParametersAccessor {

	/**
	 * If invoked the given element which must be an input element of some algo, will be just given the
	 * default parameters no matter what the element in the parent context might have.
	 */
	public void forceIgnoreOutside(WorkflowElement inputElement);
}
