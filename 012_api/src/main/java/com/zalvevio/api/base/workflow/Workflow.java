package com.zalvevio.api.base.workflow;

import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.util.Described;

import java.util.Collection;

/**
 * An IWorkflow specify a workflow object. A workflow object contains
 * a collection of commands and the relations between the commands input and
 * output.
 * All properties of the IWorkflow may or may not be set, it is the 
 * responsibility of the workflow manager to ensure that all properties in 
 * IWorkflow are set properly when the IWorkflow object is returned to the 
 * main program.
 *
 */
public interface Workflow extends ClcPlugin, Described, WorkflowIdentifiable, WorkflowApiVersioned {

    /**
     * This method returns a collection of elements for adding inputs to this
     * workflow. The purpose is to enable the enduser to add input of wanted type
     * during workflow execution. 
     * 
     * This method must always return non-null.
     * 
     * @return The workflow inputs added by the user. This method does normally
     * not return all workflow inputs.
     */
    Collection<? extends WorkflowElement> getWorkflowInputs();

    /**
     * This method returns a collection of all workflow outputs. This collection 
     * should always return all workflow outputs. WorkflowOutputs are relevant 
     * for algorithm implementations that utilize data from previous algorithms 
     * executions.
     * 
     * @return A collection of all workflow outputs. 
     */
    Collection<? extends WorkflowElement> getWorkflowOutputs();

    /**
     * This is a convenience method to retrieve all the elements of a workkflow.
     * 
     * @return A collection of all workflow elements. 
     */
    Collection<? extends WorkflowElement> getWorkflowElements();
    
    /**
     * This method specifies all connections of this workflow.
     * @return Connections non-null, possibly empty list of connections.
     */
    Collection<? extends WorkflowConnection> getWorkflowConnections();

    /**
     * This int define the number of WorkflowCommands in the workflow (not
     * inputs or outputs).
     * @return int.
     */
    int size();

    /**
     * Updates the workflow name.
     * @param n The new workflow name.
     */
    void setName(String n);

    /**
     * Create a copy of this workflow.
     * @return The EXACT copy of this workflow as Workflow object.
     */
    Workflow createCopy();

    /**
     * Update the connections set of this workflow.
     * @param conn The new connections
     */
    void setConnections(Collection<? extends WorkflowConnection> conn);

    /**
     * Update the set of workflow inputs.
     * @param in The new workflow inputs.
     */
    void setWorkflowInputs(Collection<? extends WorkflowElement> in);

    /**
     * By default there is no build id and null is returned. Callers must handle null unless the
     * implementation overrides this to supply an id. Overriding is optional, so existing
     * implementations need no change when this method is used.
     */
    default String getBuildId() {
        return null;
    }
}
