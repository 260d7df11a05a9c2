/*
 * Holds two maps from cell to location, one from before a move and one from after. Each step hands
 * one whole map to changeLocations: oldLocations on undo, newLocations on redo. The maps are kept
 * by reference, so they must stay unchanged for as long as the edit may still be undone or redone.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.WorkflowLocatable;

import java.util.Map;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/** Undoable edit for rearranging the locations of cells in a workflow.
 * 
 *
 */
class WorkflowLocationsEdit extends WorkflowUndoableEdit {

    @Override
    protected void performUndo() throws CannotUndoException {
        workflow.changeLocations(oldLocations);
    }

    @Override
    protected void performRedo() throws CannotRedoException {
        workflow.changeLocations(newLocations);
    }

    private static final long serialVersionUID = 1L;

    private final Map<WorkflowLocatable, DoubleDouble> oldLocations;
    private final Map<WorkflowLocatable, DoubleDouble> newLocations;

    /**
     * Receives oldLocations before newLocations, the opposite order to WorkflowInputOrderEdit's
     * constructor.
     */
    WorkflowLocationsEdit(EditableWorkflow workflow, Map<WorkflowLocatable, DoubleDouble> oldLocations, Map<WorkflowLocatable, DoubleDouble> newLocations) {
        super(workflow);
        this.oldLocations = oldLocations;
        this.newLocations = newLocations;
    }

}
