/*
 * Undoable edit that stores a workflow's serialized version at construction and swaps it with the
 * workflow's current one on each undo or redo, then fires a MOVE_UNDO event so listeners see the
 * change.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.clc.workflow.editor.EditableWorkflow;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class SerializedVersionUndoableEdit extends ClcUndoableEdit {

	private String serializedVersion;

	public SerializedVersionUndoableEdit(EditableWorkflow workflow) {
		super(workflow);
		this.serializedVersion = workflow.getSerializedVersion();
	}


	protected void performUndo() throws CannotUndoException {
		swapSerializedVersion();
	}

	private void swapSerializedVersion() {
		EditableWorkflow editableWorkflow = (EditableWorkflow) getObject();
		// The current version is captured before overwriting so the next swap can restore it.
		String editVersion = editableWorkflow.getSerializedVersion();
		editableWorkflow.setSerializedVersion(serializedVersion);
		serializedVersion = editVersion;
		editableWorkflow.fireEvent(new WorkflowEvent(editableWorkflow, null, WorkflowEvent.EventType.MOVE_UNDO));

	}

	protected void performRedo() throws CannotRedoException {
		swapSerializedVersion();
	}

}
