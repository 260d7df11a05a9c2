/*
 * Undo entry for a workflow migration that changes nothing by itself. Undo and redo each fire a
 * change event carrying the stored migration, typed as either an undone migration or a migration,
 * so any change to the workflow happens in whatever handles that event.
 */
package com.zalvevio.progene.base.workflow.edit;

import com.zalvevio.api.clc.migration.WorkflowMigration;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.event.WorkflowChangeEvent;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

class MigrationUndo extends EditableWorkflowUndo {

	private static final long serialVersionUID = 1L;
	private final WorkflowMigration migration;

	MigrationUndo(EditableWorkflow object, WorkflowMigration migration) {
		super(object);
		this.migration = migration;
	}

	@Override
	protected void performUndo() throws CannotUndoException {
		workflow.fireEvent(WorkflowChangeEvent.simpleChange(workflow, migration, WorkflowChangeEvent.ChangeType.UNDO_MIGRATION));
	}
	
	@Override
	protected void performRedo() throws CannotRedoException {
		workflow.fireEvent(WorkflowChangeEvent.simpleChange(workflow, migration, WorkflowChangeEvent.ChangeType.MIGRATION));
	}

}
