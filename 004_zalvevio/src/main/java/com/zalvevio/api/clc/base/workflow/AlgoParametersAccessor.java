package com.zalvevio.api.clc.base.workflow;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowElement;

/**
 * Given an element, this says which parameters to use, not which values.
 */
public interface AlgoParametersAccessor {

	/**
	 * This does not setup any default values on the given element's descriptor.
	 * 
	 * Caveat: If given an output element, this is allowed to return null.
	 */
	public AlgoParameters getAlgoParameters(WorkflowElement algoOrExportElement);
}
