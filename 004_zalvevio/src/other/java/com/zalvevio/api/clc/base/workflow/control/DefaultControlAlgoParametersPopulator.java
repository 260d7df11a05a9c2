/*
 * No-op populator used as ControlAlgoParametersPopulator.DEFAULT_INSTANCE; it never alters the
 * given parameters.
 */
package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowElement;

public class DefaultControlAlgoParametersPopulator implements ControlAlgoParametersPopulator {

	/**
	 * @see ControlAlgoParametersPopulator#populate(WorkflowElement, AlgoParameters)
	 */
	@Override
	public boolean populate(WorkflowElement algoOrExportElement, AlgoParameters parameters) {
		// false is returned for every element and parameter set, whatever their contents.
		return false;
	}

}
