/*
 * Contract for adapting a workflow element: retrieve extracts a value of type T from it, configure
 * turns a value of type V and a name into a bean parameter, and the remaining methods supply
 * display and enablement details.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;

import javax.swing.Icon;

@ClcObfuscationExclude
public interface WorkflowElementAdapter<T,V>  {

	public T retrieve(WorkflowElement we);

	public Icon getIcon();

	public WorkflowElementBeanParameterInternal configure(final V value, final String name);

	public String getToolTip();
	
	public ApplicationContext getApplicationContext();
	
	public boolean isWorkflowEnabled(T value);

	public boolean canBeConfigured(WorkflowElement we, V value);
	
	

}
