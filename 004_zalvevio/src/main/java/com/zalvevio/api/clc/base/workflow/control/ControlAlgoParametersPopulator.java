package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowElement;

/**
 * Provides an algo parameters populator to a control workflow.
 * 
 * The implementing class shall be able to populate algorithms
 * using external knowledge apart from what can be derived from the 
 * top workflow and the workflow argument used for creating 
 * the ControlWorkflowJobContext.
 */
public interface ControlAlgoParametersPopulator {

	/**
	 * Shared default whose populate never changes the parameters and always returns false.
	 */
	public static final ControlAlgoParametersPopulator DEFAULT_INSTANCE = new DefaultControlAlgoParametersPopulator();
	
	/** 
	 * Populates the given parameters for the element on the fly.
	 */
	public boolean populate(WorkflowElement algoOrExportElement, AlgoParameters parameters);
}
