/*
 * Workflow element that marks a workflow input: it reports isInput as true, serializes through an
 * InputWorkflowElementValue and reads its parameters with an InputWorkflowElementInterpreter.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.clc.workflows.InputWorkflowElementInterpreter;
import com.zalvevio.data.workflow.InputWorkflowElementValue;
import com.zalvevio.data.workflow.ParameterWorkflowElementValue;

public class InputWorkflowElement extends AbstractInputOutputWorkflowElement {

	@Override
	protected ParameterWorkflowElementValue getWriteReplaceValue() {
		return new InputWorkflowElementValue();
	}

	@Override
	protected double getNewVersion() {
		// Input elements report version 2.0, whereas output elements report 1.0.
		return 2.0;
	}

	@Override
	public boolean isInput() {
		return true;
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(
			AlgoParameters algoParameters) {
		return new InputWorkflowElementInterpreter(algoParameters);
	}

}
