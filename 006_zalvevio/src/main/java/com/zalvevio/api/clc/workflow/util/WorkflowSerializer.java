/*
 * Converts a live Workflow into serializable bean form and back. serialize(Workflow) first copies
 * header fields through fillWorkflowBean into a new InstalledWorkflowBean, then exports elements,
 * inputs and outputs into WorkflowElementBean lists, and finally exports connections by looking up
 * their source and target among those beans by unique id. The resulting bean is written to a file
 * or stream through IOUtil, and deserialize reads one back with IOUtil.readObject.
 */
package com.zalvevio.api.clc.workflow.util;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IOUtil;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.workflow.InstallableWorkflow;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.base.workflow.WorkflowIdClassification;
import com.zalvevio.api.clc.workflows.bean.InstalledWorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBeanParameter;
import com.zalvevio.api.clc.workflows.bean.WorkflowHandlerBean;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Collection;

public class WorkflowSerializer {
	public final WorkflowBean deserialize(File file){
		return deserialize(file.toPath());
	}
	/**
	 * The object read from the file is cast to WorkflowBean, so a file holding any other type
	 * fails here with a ClassCastException.
	 */
	public final WorkflowBean deserialize(Path path){
		return (WorkflowBean) IOUtil.readObject(path.toFile());
	}
	
	/**
	 * The boolean is whatever IOUtil.saveObject reports for writing the fully built
	 * InstalledWorkflowBean.
	 */
	public final boolean serialize(Workflow workflow,File file){
		return IOUtil.saveObject(serialize(workflow), file);
	}	
	
	public final void serialize(Workflow workflow,OutputStream os){
		IOUtil.streamObject(serialize(workflow), os);
	}
	
	public final InstalledWorkflowBean serialize(Workflow workflow){
		InstalledWorkflowBean workflowBean = fillWorkflowBean(new InstalledWorkflowBean(), workflow);
		return serialize(workflow,workflowBean);
	}
	/**
	 * Works on any WorkflowBean subtype and returns the same instance it was given, after setting
	 * its element, input, output and connection collections.
	 */
	public final <T extends WorkflowBean> T serialize(Workflow workflow,T baseBean){
		Collection<WorkflowElementBean> elementBeans = exportElements(workflow, workflow.getWorkflowElements());
		baseBean.setWorkflowElements(elementBeans);
		
		Collection<WorkflowElementBean> inputBeans = exportElements(workflow, workflow.getWorkflowInputs());
		baseBean.setWorkflowInputs(inputBeans);
		Collection<WorkflowElementBean> outputBeans = exportElements(workflow, workflow.getWorkflowOutputs());
		baseBean.setWorkflowOutputs(outputBeans);
		
		// Connections are exported last because their ends are resolved against the beans just
		// built; an element absent from all three collections cannot be matched as a source or
		// target.
		exportConnections(workflow,baseBean,CreateList.asConcatenationOf(elementBeans,inputBeans,outputBeans),workflow.getWorkflowConnections());
		// Reference data is copied only when both sides support it, so a plain WorkflowBean or a
		// non-installable workflow gets none.
		if (workflow instanceof InstallableWorkflow && baseBean instanceof InstalledWorkflowBean){
			InstallableWorkflow iWorkflow  = (InstallableWorkflow) workflow;
			InstalledWorkflowBean installedWorkflowBean = (InstalledWorkflowBean) baseBean;
			installedWorkflowBean.setReferenceData(iWorkflow.getReferenceData());
		}
		return baseBean;
	}
	
	/**
	 * Produces one bean per element in the source's iteration order; the workflow argument is not
	 * read here.
	 */
	public Collection<WorkflowElementBean> exportElements(Workflow workflow,Collection<? extends WorkflowElement> source){
		Collection<WorkflowElementBean> elementBeans = CreateList.of();
		for (WorkflowElement workflowElement : source) {
			elementBeans.add(exportElement(workflowElement));
		}
		return elementBeans;

	}
	
	
	/**
	 * Name and server command name both come from getName; the bean id is the element's unique id,
	 * which exportConnection later matches against.
	 */
	public WorkflowElementBean exportElement(WorkflowElement  workflowElement) {
		WorkflowElementBean elementBeanImpl = new WorkflowElementBean();
		elementBeanImpl.setClassKey(workflowElement.getClassKey());
		elementBeanImpl.setId(workflowElement.getUniqueId());
		elementBeanImpl.setDescription(workflowElement.getDescription());
		elementBeanImpl.setName(workflowElement.getName());
		elementBeanImpl.setParameters(getParametersForExport(workflowElement));
		elementBeanImpl.setInput(workflowElement.isInput());
		elementBeanImpl.setOutput(workflowElement.isOutput());
		elementBeanImpl.setCommandId(workflowElement.getCommandId());
		elementBeanImpl.setServerCommandName(workflowElement.getName());
		elementBeanImpl.setVersion(workflowElement.getVersion());
		elementBeanImpl.setParameterByRole(workflowElement.getParametersByRole());
		elementBeanImpl.setParameterNames(workflowElement.getParameterNames());
		return elementBeanImpl;		
	}


	/**
	 * Elements implementing WorkflowElementHavingCustomizedExport supply their own parameters; for
	 * all others getParameters must return a WorkflowElementBeanParameter, or the cast throws
	 * ClassCastException, and the result of its createCopy is used.
	 */
	private WorkflowElementBeanParameter getParametersForExport(WorkflowElement  workflowElement) {
		if (workflowElement instanceof WorkflowElementHavingCustomizedExport){
			return ((WorkflowElementHavingCustomizedExport) workflowElement).getParametersForExport();
		} else {
			WorkflowElementBeanParameter copyOfParameters = ((WorkflowElementBeanParameter)workflowElement.getParameters()).createCopy();
			return copyOfParameters ;
		}		
	}


	/**
	 * Builds one connection bean per connection and sets the whole list on the workflow bean in a
	 * single call.
	 */
	public void exportConnections(Workflow workflow, WorkflowBean workflowBean, Collection<WorkflowElementBean> elementBeans, Collection<? extends WorkflowConnection> connections) {
		Collection<WorkflowConnectionBean> connectionBeans = CreateList.of();
		for (WorkflowConnection workflowConnection : connections) {
			connectionBeans.add(exportConnection(elementBeans, workflowConnection));
		}
		workflowBean.setWorkflowConnections(connectionBeans);
	}


	public WorkflowConnectionBean exportConnection(Collection<WorkflowElementBean> elementBeans, final WorkflowConnection workflowConnection) {
		WorkflowConnectionBean connectionBeanImpl = new WorkflowConnectionBean();
		// Source and target are looked up by comparing the connection's element unique ids with
		// each bean's id.
		WorkflowElementBean filter = IterableTools.filter(elementBeans, sourceElement(workflowConnection));
		connectionBeanImpl.setSource(filter);
		WorkflowElementBean filter2 = IterableTools.filter(elementBeans, targetElement(workflowConnection));
		connectionBeanImpl.setTarget(filter2);
		WorkflowHandler outputChannel = workflowConnection.getOutputReference();
		// Handler references are optional; a null reference leaves the matching channel field of
		// the bean unset.
		if (outputChannel != null){
			connectionBeanImpl.setOutputChannelReference(createHandlerBean(outputChannel));
		}

		WorkflowHandler inputChannel = workflowConnection.getInputReference();
		if (inputChannel != null){
			connectionBeanImpl.setInputChannelReference(createHandlerBean(inputChannel));
		}
		connectionBeanImpl.setWorkflowInput(workflowConnection.isWorkflowInput());
		connectionBeanImpl.setWorkflowOutput(workflowConnection.isWorkflowOutput());
		connectionBeanImpl.setPriority(workflowConnection.getPriority());
		return connectionBeanImpl;
	}



	/**
	 * equals is called on the target's unique id, so that id must not be null for the lookup to
	 * run.
	 */
	private Filter<WorkflowElementBean> targetElement(final WorkflowConnection workflowConnection) {
		return new Filter<WorkflowElementBean>() {
			public boolean doesInclude(WorkflowElementBean object) {
				return workflowConnection.getTarget().getUniqueId().equals(object.getId());
			}};
	}
	
	
	public WorkflowHandlerBean createHandlerBean(WorkflowHandler workflowHandler) {
		WorkflowHandlerBean handlerBean = new WorkflowHandlerBean();
		// The handler bean's id is the handler's class key; multiplicity and connected type are
		// stored as their string forms.
		handlerBean.setId(workflowHandler.getClassKey());
		handlerBean.setTypes(workflowHandler.getTypes());
		
		handlerBean.setName(workflowHandler.getName());
		handlerBean.setDescription(workflowHandler.getDescription());
		handlerBean.setMultiplicity(workflowHandler.getMultiplicity().getAsString());
		handlerBean.setModifying(workflowHandler.isModifying());
		handlerBean.setConnectedType(workflowHandler.getConnectedType().getAsString());
		return handlerBean;
	}

	
	private Filter<WorkflowElementBean> sourceElement(final WorkflowConnection workflowConnection) {
		return new Filter<WorkflowElementBean>() {
			public boolean doesInclude(WorkflowElementBean object) {
				// The source is fetched anew for each candidate bean; as with the target filter,
				// its unique id must not be null.
				WorkflowElement source = workflowConnection.getSource();
				return source.getUniqueId().equals(object.getId());
			}
		};
	}
	public final <T extends WorkflowBean> T fillWorkflowBean(T workflowBean, Workflow workflow){
		workflowBean.setClassKey(workflow.getClassKey());
		workflowBean.setDescription(workflow.getDescription());
		workflowBean.setName(workflow.getName());
		workflowBean.setVersion(workflow.getVersion());
		workflowBean.setApiVersion(workflow.getWorkflowApiVersion());
		// The simple unique id is turned into a plugin id through WorkflowIdClassification before
		// being stored; the same bean is returned so calls can chain.
		workflowBean.setId(WorkflowIdClassification.createWorkflowPluginIdFromSimpleId(workflow.getUniqueId()));
		workflowBean.setBuildId(workflow.getBuildId());
		return workflowBean;
	}
}
