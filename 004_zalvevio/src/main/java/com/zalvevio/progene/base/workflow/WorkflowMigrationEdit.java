/*
 * Undo and redo don't change the workflow directly; each only fires a data event carrying the
 * migration, UNDO_MIGRATION on undo and MIGRATION on redo. Any reversal or reapplication is left
 * to the workflow's listeners.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.api.clc.migration.WorkflowMigration;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

class WorkflowMigrationEdit extends WorkflowUndoableEdit {

    private static final long serialVersionUID = 1L;
    
    /**
     * Sent as the event's data and read back through WorkflowEvent.getData.
     */
    private final WorkflowMigration migration;
    
    WorkflowMigrationEdit(EditableWorkflow workflow, WorkflowMigration migration) {
        super(workflow);
        this.migration = migration;
    }

    @Override
    protected void performUndo() throws CannotUndoException {
        
        workflow.
            fireEvent(WorkflowEvent.dataEvent(workflow, migration, WorkflowEvent.WorkflowEventType.UNDO_MIGRATION));
        
    }

    @Override
    protected void performRedo() throws CannotRedoException {
        workflow.
            fireEvent(WorkflowEvent.dataEvent(workflow, migration, WorkflowEvent.WorkflowEventType.MIGRATION));        
    }
}
