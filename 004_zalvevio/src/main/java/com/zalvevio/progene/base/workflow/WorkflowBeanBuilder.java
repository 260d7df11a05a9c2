/*
 * Builds beans for workflow input and output elements and for the connections that link them to
 * other elements. Each element has two builders. One numbers the new element from the elements
 * already present with the same class key, and the other takes the number directly and does the
 * work. Parameters are prepared on a fresh AlgoParameters and converted into the bean's form only
 * as the last step.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputElementRanks;
import com.zalvevio.api.clc.base.workflow.modify.WorkflowBeanUtils;
import com.zalvevio.api.clc.workflow.util.WorkflowElementUniqueIdUtils;
import com.zalvevio.api.clc.workflows.InputWorkflowElementInterpreter;
import com.zalvevio.api.clc.workflows.OutputWorkflowElementInterpreter;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowHandlerBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;

import java.util.Collection;

public class WorkflowBeanBuilder {

	public static WorkflowElementBean createInputElement(final String exposedName, final Integer rank,
			final Collection<WorkflowElementBean> elements) {
		// This class key string must match the one in the delegate, so that the number counts
		// existing input elements.
		final int executionNumber = WorkflowElementUniqueIdUtils
			.getNextExecutionNumber("workflow_input_classkey", elements);
		return createInputElement(exposedName, rank, executionNumber);
	}

	public static WorkflowElementBean createInputElement(final String exposedName, final Integer rank, final int num) {
		final WorkflowElementBean workflowElement = new WorkflowElementBean();

		workflowElement.setClassKey("workflow_input_classkey");
		workflowElement.setInput(true);
		workflowElement.setId(
			WorkflowElementUniqueIdUtils.getUniqueId("workflow_input_classkey", num));
		workflowElement.setName(exposedName);

		final AlgoParameters parameters = new AlgoParameters();
		final InputWorkflowElementInterpreter interpreter = new InputWorkflowElementInterpreter(parameters);
		// step 1) set all parameters to their default value
		interpreter.setToDefault();
		// step 2) set visible and lock state
		WorkflowBeanUtils.exposeAndUnlockAllParameters(workflowElement, parameters);
		// step 3) set rank
		if (rank != null) {
			// A null rank is stored explicitly as undefined rather than left at its default.
			WorkflowInputElementRanks.setRank(parameters, rank);
		}
		else {
			WorkflowInputElementRanks.setRankUndefined(parameters);
		}

		// Created after all edits so it reflects the defaults, the exposure and the rank.
		final WorkflowElementBeanParameterInternal parameterInternal = WorkflowElementBeanParameterInternal
			.createFrom(parameters);
		workflowElement.setParameters(parameterInternal);

		return workflowElement;
	}

	public static WorkflowElementBean createOutputElement(final String exposedName, final String outputKey,
			final Collection<WorkflowElementBean> elements) {
		final int executionNumber = WorkflowElementUniqueIdUtils
			.getNextExecutionNumber("workflow_output_classkey", elements);
		return createOutputElement(exposedName, outputKey, executionNumber);
	}

	public static WorkflowElementBean createOutputElement(String exposedName, String outputKey, int num) {
		final WorkflowElementBean workflowElement = new WorkflowElementBean();

		workflowElement.setClassKey("workflow_output_classkey");
		workflowElement.setOutput(true);
		// Output elements get an empty command id, while input elements leave it unset.
		workflowElement.setCommandId("");
		workflowElement.setId(
			WorkflowElementUniqueIdUtils.getUniqueId("workflow_output_classkey", num));
		workflowElement.setName(exposedName);

		final AlgoParameters parameters = new AlgoParameters();
		final OutputWorkflowElementInterpreter interpreter = new OutputWorkflowElementInterpreter(parameters);
		interpreter.setToDefault();
		// Written after setToDefault so the default does not replace the caller's key.
		interpreter.outputKey.put(outputKey); // always override output key value

		// use utils for most fields
		WorkflowBeanUtils.exposeAndSetAllRolesOnAllParameters(workflowElement, parameters, WorkflowRole.CREATOR);

		final WorkflowElementBeanParameterInternal parameterInternal = WorkflowElementBeanParameterInternal
			.createFrom(parameters);
		// Converted last so the output key and the creator roles are included.
		workflowElement.setParameters(parameterInternal);

		return workflowElement;
	}

	/**
	 * The connection runs from a workflow input element into element and is bound to inputScalar.
	 */
	public static WorkflowConnectionBean createInputConnection(final WorkflowElementBean inputElement,
			final WorkflowElementBean element, final WorkflowHandlerBean inputScalar) {
		final WorkflowConnectionBean connection = new WorkflowConnectionBean();
		connection.setSource(inputElement);
		connection.setWorkflowInput(true);
		connection.setWorkflowOutput(false);
		// when the source of a connection is a Workflow Input Element,
		// then the input channel reference belongs to the target - otherwise to the source
		ControlWorkflowAsserts.assertConnectionInputChannelIsForTarget();
		connection.setTarget(element);
		connection.setInputChannelReference(inputScalar);
		return connection;
	}

	public static WorkflowConnectionBean createOutputConnection(final WorkflowElementBean element,
			final WorkflowElementBean outputElement, final WorkflowHandlerBean scalar) {
		final WorkflowConnectionBean connection = new WorkflowConnectionBean();
		connection.setSource(element);
		// Here the channel reference is stored as an output reference on the source side, unlike
		// in createInputConnection.
		connection.setOutputChannelReference(scalar);
		connection.setTarget(outputElement);
		connection.setWorkflowInput(false);
		// The flags mirror createInputConnection: output is true and input is false.
		connection.setWorkflowOutput(true);
		return connection;
	}

}
