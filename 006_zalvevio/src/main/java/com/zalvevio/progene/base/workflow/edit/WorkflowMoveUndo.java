/*
 * Undo entry for changing the locations of workflow items. It keeps two maps from item to location
 * and applies the earlier one on undo and the later one on redo through a single workflow call, so
 * neither step depends on the current positions.
 */
package com.zalvevio.progene.base.workflow.edit;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.WorkflowLocatable;

import java.util.Map;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

class WorkflowMoveUndo extends EditableWorkflowUndo {

	private static final long serialVersionUID = 1L;
	
	private final Map<WorkflowLocatable, DoubleDouble> old;
	private final Map<WorkflowLocatable, DoubleDouble> map;

	WorkflowMoveUndo(EditableWorkflow workflow, Map<WorkflowLocatable, DoubleDouble> old, Map<WorkflowLocatable, DoubleDouble> map) {
		super(workflow);
		this.old = old;
		this.map = map;
	}
	
	@Override
	protected void performUndo() throws CannotUndoException {
		workflow.changeLocations(old);
	}
	
	@Override
	protected void performRedo() throws CannotRedoException {
		workflow.changeLocations(map);
	}
}
