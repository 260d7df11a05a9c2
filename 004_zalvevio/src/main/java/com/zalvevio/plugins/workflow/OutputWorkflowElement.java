/*
 * Workflow element that marks a workflow output: it reports isOutput as true, serializes through
 * an OutputWorkflowElementValue, reads parameters with an OutputWorkflowElementInterpreter and
 * carries a fixed class key.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.clc.workflows.OutputWorkflowElementInterpreter;
import com.zalvevio.data.workflow.OutputWorkflowElementValue;
import com.zalvevio.data.workflow.ParameterWorkflowElementValue;

public class OutputWorkflowElement extends AbstractInputOutputWorkflowElement {

	public OutputWorkflowElement() {
		super();
	}

	@Override
	protected ParameterWorkflowElementValue getWriteReplaceValue() {
		return new OutputWorkflowElementValue();
	}

	@Override
	protected double getNewVersion() {
		return 1.0;
	}

	@Override
	public boolean isOutput() {
		return true;
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(
			AlgoParameters algoParameters) {
		return new OutputWorkflowElementInterpreter(algoParameters);
	}
	/**
	 * The key is a constant and the method is final, so every output element and any subclass
	 * report this same key.
	 */
	@Override
	public final String getClassKey()
	{
		return "workflow_output_classkey";
	}

}
