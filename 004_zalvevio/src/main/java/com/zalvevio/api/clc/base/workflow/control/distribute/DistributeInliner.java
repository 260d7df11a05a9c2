/*
 * Contract for turning a workflow into one without distribute controls. Callers pass an accessor
 * that yields the algo parameters for each distribute control element, and failures surface as
 * DistributeInlinerException.
 */
package com.zalvevio.api.clc.base.workflow.control.distribute;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;

public interface DistributeInliner
{

	public interface DistributeAlgoParametersAccessor
	{
		public AlgoParameters getDistributeAlgoParameters(WorkflowElement distributeControlElement);
	}

	public Workflow eliminateDistributes(Workflow workflow, DistributeAlgoParametersAccessor distributeAlgoParametersAccessor) throws DistributeInlinerException;

}
