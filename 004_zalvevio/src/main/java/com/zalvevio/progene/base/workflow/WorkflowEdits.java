/*
 * Static factory for the workflow editor's undoable edits; it has a private constructor and cannot
 * be instantiated. Each method builds one edit around the given workflow, element or group and its
 * data. Paired add and remove methods share one edit class and differ only in the boolean they
 * pass: true for add, false for remove. Several edit classes, such as WorkflowGroupsEdit and
 * GroupElementEdit, are package-private, so code outside this package can create them only through
 * these methods.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.migration.WorkflowMigration;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowGroup;
import com.zalvevio.progene.base.workflow.editor.WorkflowLocatable;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.undo.UndoableEdit;

public final class WorkflowEdits {
    
    private WorkflowEdits() {}
    
    /**
     * Hands the element and the new scale to VersionEdit; the scale is not range-checked here.
     */
    public static ClcUndoableEdit createScaleEdit(EditableWorkflowElement element, double scale) {
        return new VersionEdit(element, scale);
    }
    
    /**
     * The resulting edit only fires events: UNDO_MIGRATION on undo and MIGRATION on redo, with
     * this migration as the event's data.
     */
    public static ClcUndoableEdit createMigrationEdit(EditableWorkflow workflow, WorkflowMigration migration) {
        return new WorkflowMigrationEdit(workflow, migration);
    }

    public static ClcUndoableEdit createRoleEdit(EditableWorkflowElement element, Map<String, WorkflowRole> roles) {
        return new ParametersByRoleEdit(element, roles);
    }

    public static ClcUndoableEdit createParameterValueEdit(EditableWorkflowElement element, Map<String, String> values) {
        return new ParameterNamesEdit(element, values);
    }

    public static ClcUndoableEdit createBeanParameterEdit(EditableWorkflowElement element, WorkflowElementBeanParameterInternal parameter) {
        return new ParametersUndoableEdit(element, parameter);
    }

    /**
     * AddRemoveElementsEdit serves both directions; true marks an addition, and
     * createRemoveElementsEdit passes false.
     */
    public static ClcUndoableEdit createAddElementsEdit(EditableWorkflow workflow, Collection<? extends EditableWorkflowElement> elements) {
        return new AddRemoveElementsEdit(workflow, elements, true);
    }

    public static ClcUndoableEdit createRemoveElementsEdit(EditableWorkflow workflow, Collection<? extends EditableWorkflowElement> elements) {
        return new AddRemoveElementsEdit(workflow, elements, false);
    }

    /**
     * Passes true as applyOnUndo for adding; the remove factory below passes false for the same
     * edit class.
     */
    public static ClcUndoableEdit createAddConnectionsEdit(EditableWorkflow workflow, Collection<EditableWorkflowConnection> connections) {
        return new WorkflowConnectionsEdit(workflow, connections, true);
    }

    public static ClcUndoableEdit createRemoveConnectionsEdit(EditableWorkflow workflow, Collection<EditableWorkflowConnection> connections) {
        return new WorkflowConnectionsEdit(workflow, connections, false);
    }

    /**
     * Keeps the old handler, the new handler and the client handlers together, passed to
     * HandlerUpdateUndoableEdit as given.
     */
    public static ClcUndoableEdit createHandlersEdit(EditableWorkflowElement element, WorkflowHandler oldHandler,
            WorkflowHandler newHandler, Collection<WorkflowHandler> clientHandlers) {
        return new HandlerUpdateUndoableEdit(element, oldHandler, newHandler, clientHandlers);
    }

    /**
     * Same pattern as connections: true for adding groups, false in createRemoveGroupsEdit.
     */
    public static ClcUndoableEdit createAddGroupsEdit(EditableWorkflow workflow, Collection<EditableWorkflowGroup> groups) {
        return new WorkflowGroupsEdit(workflow, groups, true);
    }

    public static ClcUndoableEdit createRemoveGroupsEdit(EditableWorkflow workflow, Collection<EditableWorkflowGroup> groups) {
        return new WorkflowGroupsEdit(workflow, groups, false);
    }

    /**
     * Undo applies oldLocations and redo applies newLocations, each as a whole map, through
     * changeLocations on the workflow.
     */
    public static ClcUndoableEdit createMoveCellsEdit(EditableWorkflow workflow, Map<WorkflowLocatable, DoubleDouble> oldLocations, Map<WorkflowLocatable, DoubleDouble> newLocations) {
        return new WorkflowLocationsEdit(workflow, oldLocations, newLocations);
    }


    /**
     * With added true, undo removes the element from the group and redo adds it back together with
     * the connections; false reverses both.
     */
    public static ClcUndoableEdit createGroupElementEdit(EditableWorkflowGroup group,
            EditableWorkflowElement element, List<EditableWorkflowConnection> connections, boolean added) {
        return new GroupElementEdit(group, element, connections, added);
    }

    /**
     * Declared to return UndoableEdit rather than ClcUndoableEdit, as are the output and
     * input-order factories below.
     */
    public static UndoableEdit createAddInputsEdit(EditableWorkflow workflow, Collection<? extends EditableWorkflowElement> inputs) {
        return new WorkflowInputsEdit(workflow, inputs, true);
    }
    
    public static UndoableEdit createRemoveInputsEdit(EditableWorkflow workflow, Collection<? extends EditableWorkflowElement> inputs) {
        return new WorkflowInputsEdit(workflow, inputs, false);
    }

    public static UndoableEdit createAddOutputsEdit(EditableWorkflow workflow, Collection<? extends EditableWorkflowElement> outputs) {
        return new WorkflowOutputsEdit(workflow, outputs, true);
    }
    
    public static UndoableEdit createRemoveOutputsEdit(EditableWorkflow workflow, Collection<? extends EditableWorkflowElement> outputs) {
        return new WorkflowOutputsEdit(workflow, outputs, false);
    }

    /**
     * Takes newOrder before oldOrder, matching WorkflowInputOrderEdit's constructor; redo applies
     * newOrder and undo applies oldOrder.
     */
    public static UndoableEdit createInputOrderEdit(EditableWorkflow workflow, List<EditableWorkflowElement> newOrder,
                                                    List<EditableWorkflowElement> oldOrder) {
        return new WorkflowInputOrderEdit(workflow, newOrder, oldOrder);
    }


}
