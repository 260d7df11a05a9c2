package com.zalvevio.progene.base.workflow.editor;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.plugins.workflow.WorkflowElementConnector;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * An editable workflow interface.
 *
 * Interface for workflows operated on in a workflow editor.
 */
@ClcObfuscationExclude
public interface EditableWorkflow extends Workflow, ClcObject {

    /**
     * Gets the input elements in the workflow.
     *
     * Order is the same order as the execution order. Further the elements keep a number indicating
     * the order.
     *
     * @return the input elements
     */
    @Override
    List<EditableWorkflowElement> getWorkflowInputs();

    /**
     * Gets the output elements in the workflow.
     * <p/>
     * Order is the same order as the execution order. Further the elements keep a number indicating
     * the order.
     *
     * @return the output elements
     */
    @Override
    Collection<EditableWorkflowElement> getWorkflowOutputs();

    /**
     * Add objects to the workflow model elements. Order is arbitrary. It is recommended to add
     * inputs, parameters, the algorithm itself and outputs all at once.
     *
     * @param elements the elements to add
     */
    void addElements(Collection<? extends EditableWorkflowElement> elements);

    /**
     * Remove objects from the workflow model elements.
     *
     * @param elements the elements to remove
     */
    void removeElements(Collection<? extends EditableWorkflowElement> elements);

    /**
     * Adds all the connections.
     *
     * @param connections the connections to add
     */
    void addConnections(Collection<EditableWorkflowConnection> connections);

    /**
     * Removes all the connections.
     *
     * @param connections The connections to remove
     */
    void removeConnections(Collection<EditableWorkflowConnection> connections);

    /**
     * Create a copy of this workflow. The copy must not change the original in any way.
     *
     * @return a copy of this workflow
     */
    @Override
    EditableWorkflow createCopy();

    /**
     * Set the major and minor version of the workflow.
     *
     * @param majorVersion the new major version.
     * @param minorVersion the new minor version.
     * @return true if the version was changed
     */
    boolean setVersion(int majorVersion, int minorVersion);

    /**
     * Gets the major version of the workflow. See {@link #setVersion(int, int)}.
     *
     * @return the major version
     */
    int getMajorVersion();

    /**
     * Gets the minor version of the workflow. See {@link #setVersion(int, int)}.
     *
     * @return the minor version
     */
    int getMinorVersion();

    /**
     * Gets the elements of the workflow. The order is not guaranteed.
     *
     * @return the elements of the workflow
     */
    @Override
    Collection<EditableWorkflowElement> getWorkflowElements();

    /**
     * Get all the elements of the workflow. This includes the elements in the workflow groups. To
     * change this collection use addElements and removeElements. It is up to the caller to keep
     * track of the workflow groups.
     *
     * @return all the elements.
     */
    Collection<EditableWorkflowElement> getAllElements();

    /**
     * Gets the element with a particular id.
     *
     * @param id the id
     * @return the element or null if no such element exists
     */
    EditableWorkflowElement getElementById(String id);

    /**
     * Gets the connections of the workflow. Any identical {@link EditableWorkflowConnection#equals(java.lang.Object)}
     * objects are the same connection for these purposes. The workflow is under no obligation to
     * return the actual connections added by {@link #addConnections},
     *
     * @return the connections of the workflow
     */
    @Override
    Collection<EditableWorkflowConnection> getWorkflowConnections();

    /**
     * Set the unique id of this workflow.
     *
     * @param uniqueId the new id.
     */
    void setUniqueId(String uniqueId);

    /**
     * Check that this connection is valid. Connections may be invalid if the handlers mismatch.
     * and so on.
     *
     * @param connection the connection to check
     * @return true if the connection is valid.
     */
    boolean isConnectionValid(EditableWorkflowConnection connection);

    /**
     * Remove workflow groups from the workflow.
     *
     * @param workflowGroups the workflow groups
     */
    void removeWorkflowGroups(Collection<EditableWorkflowGroup> workflowGroups);

    /**
     * Add workflow groups to the workflow.
     *
     * @param workflowGroups the workflow groups
     */
    void addWorkflowGroups(Collection<EditableWorkflowGroup> workflowGroups);

    /**
     * Get the workflow groups.
     *
     * @return the workflow groups.
     */
    Collection<EditableWorkflowGroup> getWorkflowGroups();

    /**
     * Initialize the model of the workflow.
     *
     * @param model the model
     * @return the model object
     */
    Object initialiseModel(WorkflowModel model);

    /**
     * Change the locations of cells.
     *
     * @param locations a map from the locatable object to the location
     */
    void changeLocations(Map<WorkflowLocatable, DoubleDouble> locations);

    /**
     * Add elements as workflow inputs.
     *
     * @param collection the elements to add
     */
    void addWorkflowInputs(Collection<? extends EditableWorkflowElement> collection);

    /**
     * Update the order of the workflow inputs according to their appearance in the list.
     *
     * @param elements the new input elements.
     */
    void updateWorkflowInputOrder(List<EditableWorkflowElement> elements);

    /**
     * Removes the workflow inputs.
     *
     * @param collection the elements to remove
     */
    void removeWorkflowInputs(Collection<? extends EditableWorkflowElement> collection);

    /**
     * Add elements as workflow outputs.
     *
     * @param collection the elements to add
     */
    void addWorkflowOutputs(Collection<? extends EditableWorkflowElement> collection);

    /**
     * Remove output elements from the workflow.
     *
     * @param collection the elements to remove
     */
    void removeWorkflowOutputs(Collection<? extends EditableWorkflowElement> collection);

    /**
     * Migrate from format 11 to format 12.
     *
     * @param allElements the list of all elements
     * @param connector   the connector
     */
    void migrateFrom11To12(Collection<EditableWorkflowElement> allElements,
                           WorkflowElementConnector connector);

    /**
     * Migrate from format 12 to format 13.
     *
     * @param allElements the list of all elements
     * @param connector   the connector
     */
    void migrateFrom12To13(Collection<EditableWorkflowElement> allElements,
                           WorkflowElementConnector connector);
}
