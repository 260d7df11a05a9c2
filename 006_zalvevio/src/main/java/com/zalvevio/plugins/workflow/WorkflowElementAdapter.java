package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;

import javax.swing.Icon;

/**
 * Wrapper of workflow element that are used by workflow framework for utility methods.
 */
public interface WorkflowElementAdapter<T, V> {

    /**
     * Retrieve the actual item from the workflow element.
     * @param workflowElement the workflow element from which an item should be retrieved
     * @return an instance of an item
     */
    public T retrieve(WorkflowElement workflowElement);
    
    /**
     * Get icon representing a workflow element in the UI.
     * @return an icon representing a workflow element in the UI.
     */
    public Icon getIcon();
    
    /**
     * Configure a value to a workflow element given an external given context.
     * @param value the value to insert into a workflow element
     * @param externalContext an external value, dependent of the wrapped workflow element.
     * @return a WorkflowElementBeanParameter
     */
    public WorkflowElementBeanParameterInternal configure(V value, String externalContext);

    /**
     * Retrieve a tool tip represent the wrapped workflow element.
     * @return a tool tip from the wrapped workflow element.
     */
    public String getToolTip();
    
    /**
     * Checks if the type of the wrapped workflow 
     * element can be used in a workflow.
     * @param adapter the adapter that wraps a workflow element
     * @return true if the input item can be added to a workflow, false otherwise
     */
    public boolean isWorkflowEnabled(T adapter);
    
    /**
     * Test if the wrapped workflow element can be configured by a configurable value.
     * @param element the element to be configured
     * @param value the external specification for a configurable 
     * @return true if value of input type can be added as value for element of input type, false otherwise.
     */
    public boolean canBeConfigured(WorkflowElement element, V value);
    
    /**
     * Used to retrieve execution environment of the implementing adapter.
     * @return the environment of the adapter
     */
    public ApplicationContext getApplicationContext(); 
  
    
}
