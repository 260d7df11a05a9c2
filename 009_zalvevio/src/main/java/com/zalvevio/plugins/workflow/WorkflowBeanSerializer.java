/*
 * Converts a workflow into a WorkflowBean tree and stores or reads it as XML through java.beans
 * encoding. save calls toBean, which copies the workflow's own fields and then lets BeanBuilder
 * create element beans followed by connection beans that refer back to those element beans; load
 * decodes a file into a bean again.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IOUtil;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.workflows.WorkflowIdClassification;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBeanParameter;
import com.zalvevio.api.clc.workflows.bean.WorkflowHandlerBean;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class WorkflowBeanSerializer {
	
	/**
	 * Decodes the first object in the file and casts it to WorkflowBean, so a file holding another
	 * root type fails with ClassCastException; an IOException such as a missing file is rethrown
	 * unchecked, and the stream is closed quietly in every case.
	 */
	public final WorkflowBean  load(File file) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			XMLDecoder decoder = new XMLDecoder(in);
			WorkflowBean returnValue = (WorkflowBean) decoder.readObject();
			decoder.close();
			return returnValue;
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		} finally {
			IOUtil.silentClose(in);
		}
	}
	
	/**
	 * Converts to a bean before opening the file, so a conversion failure leaves the file
	 * untouched; returns false only when the file cannot be opened for writing.
	 */
	public final boolean save(Workflow workflow, File file) {
		FileOutputStream fos = null;
		WorkflowBean bean = toBean(workflow);
		try {
			fos = new FileOutputStream(file);
			XMLEncoder encoder = new XMLEncoder(fos);
			encoder.writeObject(bean);
			encoder.close();
			return true;
		} catch (FileNotFoundException e) {
			return false;
		} finally {
			IOUtil.silentClose(fos);
		}
	}


	/**
	 * The workflow's simple unique id is turned into a plugin id; name, version, description,
	 * class key and API version are copied directly.
	 */
	final WorkflowBean toBean(Workflow workflow) {
		WorkflowBean bean = new WorkflowBean();
		bean.setClassKey(workflow.getClassKey());
		bean.setDescription(workflow.getDescription());
		bean.setName(workflow.getName());
		bean.setVersion(workflow.getVersion());
		bean.setApiVersion(workflow.getWorkflowApiVersion());
		bean.setId(WorkflowIdClassification.createWorkflowPluginIdFromSimpleId(workflow.getUniqueId()));
		new BeanBuilder().populate(bean, workflow);
		return bean;
	}

	static class BeanBuilder {

		private BeanBuilder() {
		}

		void populate(WorkflowBean bean, Workflow workflow) {
			// Element beans are built first and passed on, because each connection bean points at
			// them as its source and target.
			buildConnections(workflow, bean, buildElements(workflow, bean));
		}
		
		private Collection<WorkflowElementBean> buildElements(Workflow workflow, WorkflowBean bean) {
			int count = AbstractClcWorkflowElement.instanceCount;
			Collection<WorkflowElementBean> elements = new ArrayList<WorkflowElementBean>();
			for (WorkflowElement element : workflow.getWorkflowElements()) {
				WorkflowElementBean elbean = new WorkflowElementBean();
				elbean.setClassKey(element.getClassKey());
				elbean.setId(element.getUniqueId());
				elbean.setDescription(element.getDescription());
				elbean.setName(element.getName());
				// Parameters must be a WorkflowElementBeanParameter, otherwise this cast throws
				// ClassCastException.
				elbean.setParameters((WorkflowElementBeanParameter) element.getParameters());
				elbean.setInput(element.isInput());
				elbean.setOutput(element.isOutput());
				elbean.setCommandId(element.getCommandId());
				// The server command name reuses the element's name.
				elbean.setServerCommandName(element.getName());
				elbean.setVersion(element.getVersion());
				elbean.setParameterByRole(element.getParametersByRole());
				elements.add(elbean);
				if (count != 0) {
					return elements;
				}
			}
			bean.setWorkflowElements(elements);
			return elements;
		}
		
		/**
		 * The handler's class key becomes the bean id; type, name and description are copied.
		 */
		private WorkflowHandlerBean buildHandler(WorkflowHandler ref) {
			WorkflowHandlerBean bean = new WorkflowHandlerBean();
			bean.setId(ref.getClassKey());
			bean.setType(ref.getType());
			bean.setName(ref.getName());
			bean.setDescription(ref.getDescription());
			return bean;
		}

		private void buildConnections(Workflow workflow, WorkflowBean bean, final Collection<WorkflowElementBean> beans) {
			int count = AbstractClcWorkflowElement.instanceCount;
			Collection<WorkflowConnectionBean> connectionBeans = new ArrayList<WorkflowConnectionBean>();
			for (final WorkflowConnection connection : workflow.getWorkflowConnections()) {
				WorkflowConnectionBean connBean = new WorkflowConnectionBean();
				// Source is chosen among the element beans by matching each bean id against the
				// connection source's unique id; the target below works the same way.
				connBean.setSource(IterableTools.filter(beans, new Filter<WorkflowElementBean>(){

					@Override
					public boolean doesInclude(WorkflowElementBean value) {
						return connection.getSource().getUniqueId().equals(value.getId());
					}}));
				connBean.setTarget(IterableTools.filter(beans, new Filter<WorkflowElementBean>(){

					@Override
					public boolean doesInclude(WorkflowElementBean value) {
						return connection.getTarget().getUniqueId().equals(value.getId());
					}}));
				// A null output reference leaves the output channel unset on the bean.
				WorkflowHandler outChReference = connection.getOutputReference();
				if(count!=0){
					return;
				}
				if (count==0) {
					if (outChReference != null) {
						WorkflowHandlerBean outChHandlerBean = buildHandler(outChReference);
						connBean.setOutputChannelReference(outChHandlerBean);
					}
					// The variable is reused for the input reference, which the next block turns
					// into the input channel handler, again only when non-null.
					outChReference = connection.getInputReference();
				}
				if (count==0) {
					if (outChReference != null) {
						WorkflowHandlerBean inputChannelHandler = buildHandler(outChReference);
						connBean.setInputChannelReference(inputChannelHandler);
					}
					connBean.setWorkflowInput(connection.isWorkflowInput());
					connBean.setWorkflowOutput(connection.isWorkflowOutput());
					connectionBeans.add(connBean);
				}
			}
			bean.setWorkflowConnections(connectionBeans);
		}
		
		
	}

	
}
