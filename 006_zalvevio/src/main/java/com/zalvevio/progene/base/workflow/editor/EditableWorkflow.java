/*
 * Declares the mutable view of a workflow that editing code works on. It covers bulk add and
 * remove of elements, connections, groups, inputs and outputs, plus versioning, layout moves,
 * copying and migration between format versions. It narrows the getters inherited from Workflow to
 * editable element and connection types, so a caller can change what it reads. Inputs are the only
 * element set exposed as an ordered List.
 */
package com.zalvevio.progene.base.workflow.editor;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.plugins.workflow.MigrationInitialiser;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface EditableWorkflow extends Workflow, ClcObject {
    @Override
    List<EditableWorkflowElement> getWorkflowInputs();

    @Override
    Collection<EditableWorkflowElement> getWorkflowOutputs();

    /**
     * The add and remove pairs all take whole collections, so one call can apply a multi-item edit
     * and the matching call can reverse it.
     */
    void addElements(Collection<? extends EditableWorkflowElement> elements);

    void removeElements(Collection<? extends EditableWorkflowElement> elements);

    void addConnections(Collection<EditableWorkflowConnection> connections);

    void removeConnections(Collection<EditableWorkflowConnection> connections);

    EditableWorkflow createCopy();

    /**
     * Set the version of the workflow.
     */
    boolean setVersion(int major, int minor);

    int getMajorVersion();

    int getMinorVersion();


    /**
     * Returns all elements that are not disabled or inputs.
     */
    @Override
    Collection<EditableWorkflowElement> getWorkflowElements();

    /**
     * Returns all elements, including disabled ones, inputs and outputs.
     */
    Collection<EditableWorkflowElement> getAllElements();

    /**
     * The argument is a cell id, the same kind of value that WorkflowLocatable.getCellId returns.
     */
    EditableWorkflowElement getElementById(String cellId);

    @Override
    Collection<EditableWorkflowConnection> getWorkflowConnections();

    void setUniqueId(String id);

    /**
     * Lets a caller test a candidate before handing it to addConnections.
     */
    boolean isConnectionValid(EditableWorkflowConnection candidate);

    void removeWorkflowGroups(Collection<EditableWorkflowGroup> groups);

    void addWorkflowGroups(Collection<EditableWorkflowGroup> groups);

    Collection<EditableWorkflowGroup> getWorkflowGroups();

    /**
     * Called to let the workflow initialise its GraphModel.
     */
    Object initialiseModel(EditableWorkflowGraphModel model);

    /**
     * Elements and groups are both WorkflowLocatable, so one map can move a mix of them, each key
     * mapped to its new position.
     */
    void changeLocations(Map<WorkflowLocatable, DoubleDouble> elementsWithNewLocation);

    void addWorkflowInputs(Collection<? extends EditableWorkflowElement> elementsToAdd);

    /**
     * Takes the full input list in its new order rather than a single move.
     */
    void updateWorkflowInputOrder(List<EditableWorkflowElement> inputsWithNewOrder);

    void removeWorkflowInputs(Collection<? extends EditableWorkflowElement> elementsToRemove);

    void addWorkflowOutputs(Collection<? extends EditableWorkflowElement> outputs);

    void removeWorkflowOutputs(Collection<? extends EditableWorkflowElement> outputs);

    /**
     * Each migration step is a separate method for one format transition, given the elements to
     * migrate and an initialiser.
     */
    void migrateFrom11To12(Collection<EditableWorkflowElement> elementsToMigrate, MigrationInitialiser initialiser);

    void migrateFrom12To13(Collection<EditableWorkflowElement> elements, MigrationInitialiser initialiser);
}
