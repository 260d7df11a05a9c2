/*
 * Fills a caller-supplied ServerCommandReference with the server form of a ParameterisedWorkflow.
 * createWorkflowCommandFrom sets the destination and adds the source URLs on the command
 * parameters, then serializes the workflow into the reference's WorkflowBean. It then handles the
 * workflow elements, then the inputs, then the outputs. Each path builds a
 * WorkflowElementBeanParameterExternal and passes it to setServerParameters. That method finds the
 * bean whose id equals the element's unique id and attaches the parameter to it, throwing
 * IllegalStateException when no bean matches.
 */
package com.zalvevio.api.clc.workflow;

import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.workflow.ParameterisedWorkflow;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.util.WorkflowSerializer;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.server.command.ServerAlgoCommandFactory;
import com.zalvevio.api.server.command.ServerAlgoCommandTools;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Transforms workbench workflows to server workflows from the workbench side
 */
public class WorkbenchToServerTransformer {

	/**
	 * Transforms all commands in workflow to server commands, retrieves their
	 * parameters, and stores the commands in cRef, by overwriting all old
	 * values
	 * 
	 * @param workflow
	 *          the ParameterisedWorkflow to be run on the server
	 * @param source
	 *          the list of server workflow input files
	 * @param dest
	 *          the server workflow destination
	 * @param useGroupedOutput
	 *          whether the server commands use grouped output
	 * @param cRef
	 *          the command reference where the resulting workflow and its
	 *          parameters will be stored
	 * @return cRef
	 * @throws ServiceException
	 */
	public ServerCommandReference createWorkflowCommandFrom(
	    ParameterisedWorkflow workflow, List<ClcUrlParameter> source,
	    ClcUrlParameter dest, boolean useGroupedOutput,
	    ServerCommandReference cRef) throws ServiceException {

		WorkflowCommandParameters sParams = cRef.getCommandParameters();
		// The destination replaces any earlier value, but the sources are added to whatever
		// getServerWorkflowSource already holds, so a list of 2 plus 3 new sources gives 5.
		sParams.setServerWorkflowDestination(dest);
		sParams.getServerWorkflowSource().addAll(source);
		Workflow wbWorkflow = workflow.getWorkflow();

		WorkflowBean sWorkflow = sParams.getWorkflowBean();
		WorkflowSerializer workflowSerializer = new WorkflowSerializer();
		workflowSerializer.fillWorkflowBean(sWorkflow, wbWorkflow);
		// Later lookups search the bean returned by serialize, so it must contain element, input
		// and output beans whose ids equal each WorkflowElement's unique id.
		WorkflowBean bean = workflowSerializer.serialize(wbWorkflow, sWorkflow);

		// add commands
		for (WorkflowElement workflowElement : wbWorkflow.getWorkflowElements()) {
			// Processing stops at the first element that throws, leaving cRef partly filled.
			createParameters(workflow, useGroupedOutput, bean, workflowElement);
		}

		// add inputs
		Collection<? extends WorkflowElement> workflowInputs = wbWorkflow
		    .getWorkflowInputs();
		for (WorkflowElement inputElement : workflowInputs) {
			// Inputs are processed after all command elements; their parameters come from
			// ServerAlgoCommandTools rather than from the algorithm factory.
			createInputParameters(workflow, bean, inputElement);

		}

		// add outputs
		for (WorkflowElement outputElement : wbWorkflow.getWorkflowOutputs()) {
			createOutputParameters(workflow, bean, outputElement);
		}

		return cRef;
	}

	private void createOutputParameters(ParameterisedWorkflow workflow,
	    WorkflowBean bean, WorkflowElement outputElement) {
		// The cast requires the workflow to store WorkflowElementBeanParameterInternal for each
		// output; any other type throws ClassCastException.
		WorkflowElementBeanParameterInternal parameters = (WorkflowElementBeanParameterInternal) workflow
		    .getParameters(outputElement);
		WorkflowElementBeanParameterExternal serverApiBeanParameter = ServerAlgoCommandTools
		    .createOutputElementParameter(parameters, outputElement.getUniqueId(),
		        outputElement.getName());
		// The reference is read from the external parameter and handed back to it in
		// setServerParameters, so for inputs and outputs it keeps the same value.
		ServerCommandReference workflowCommandReference = serverApiBeanParameter
		    .getWorkflowCommandReference();
		setServerParameters(bean.getWorkflowOutputs(), outputElement,
		    workflowCommandReference, serverApiBeanParameter);
	}

	private void createInputParameters(ParameterisedWorkflow workflow,
	    WorkflowBean bean, WorkflowElement inputElement) throws ServiceException {
		WorkflowElementBeanParameterInternal parameters = (WorkflowElementBeanParameterInternal) workflow
		    .getParameters(inputElement);

		WorkflowElementBeanParameterExternal serverApiBeanParameter = ServerAlgoCommandTools
		    .createInputElementParameter(parameters, inputElement.getUniqueId(),
		        inputElement.getName());
		ServerCommandReference workflowCommandReference = serverApiBeanParameter
		    .getWorkflowCommandReference();

		setServerParameters(bean.getWorkflowInputs(), inputElement,
		    workflowCommandReference, serverApiBeanParameter);
	}

	private void setServerParameters(
	    Collection<? extends WorkflowElementBean> beans, final WorkflowElement element,
	    ServerCommandReference workflowCommandReference,
	    WorkflowElementBeanParameterExternal serverApiBeanParameter) {
		serverApiBeanParameter.setWorkflowCommandReference(workflowCommandReference);
		// A bean matches when getId() equals the element's unique id, and the result is used as a
		// single bean, null when nothing matched.
		WorkflowElementBean filter = IterableTools.filter(beans,
		    new Filter<WorkflowElementBean>() {
			    @Override
			    public boolean doesInclude(WorkflowElementBean object) {
				    return object.getId().equals(element.getUniqueId());
			    }
		    });

		// The exception message names the element, so a mismatch between the serialized beans and
		// the workflow's elements shows which one is affected.
		if (filter == null) {
			throw new IllegalStateException("Failed to transform " + element
			    + " for server execution");
		}
		// The parameter is attached only to the matched bean; other beans in the collection are
		// not touched.
		filter.setParameters(serverApiBeanParameter);
	}

	private void createParameters(ParameterisedWorkflow workflow,
	    boolean useGroupedOutput, WorkflowBean bean,
	    WorkflowElement workflowElement) throws ServiceException,
	    CommandNotFoundException {
		WorkflowElementBeanParameterInternal parameters = (WorkflowElementBeanParameterInternal) workflow
		    .getParameters(workflowElement);
		// The element's internal algorithm parameters are converted by
		// ServerAlgoCommandTools.createFrom before they reach the server command factory.
		Map<String, Parameter<?>> wbAlgoParams = createFrom(parameters
		    .getInternalAlgoParameters());
		String serverCommandId = workflowElement.getCommandId();
		// Only the converted parameters, the element's command id and the grouped-output flag are
		// supplied; the method declares CommandNotFoundException next to ServiceException for the
		// factory call.
		ServerCommandReference partialAlgoRef = ServerAlgoCommandFactory
		    .createServerAlgoFrom(null, wbAlgoParams, serverCommandId, null,
		        useGroupedOutput);
		// Starts empty; setServerParameters puts partialAlgoRef into it before attaching it to the
		// bean.
		WorkflowElementBeanParameterExternal serverApiBeanParameter = new WorkflowElementBeanParameterExternal();
		setServerParameters(bean.getWorkflowElements(), workflowElement,
		    partialAlgoRef, serverApiBeanParameter);
	}

	private Map<String, Parameter<?>> createFrom(Map<String, Parameter<?>> from) {
		return ServerAlgoCommandTools.createFrom(from);
	}

}
