/*
 * Base for undo entries on one workflow element where undo and redo are the same action. Both call
 * change, which subclasses write as a swap of a stored value with the element's current one, so
 * alternating calls toggle between the two states.
 */
package com.zalvevio.progene.base.workflow.edit;

import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

abstract class EditableWorkflowElementEdit extends ClcUndoableEdit {

	private static final long serialVersionUID = 1L;
	
	protected final EditableWorkflowElement element;
	
	EditableWorkflowElementEdit(EditableWorkflowElement element) {
		super(element);
		this.element = element;
	}
	
	protected void performUndo() throws CannotUndoException {
		change();
	}

	protected void performRedo() throws CannotRedoException {
		change();
	}
	
	protected abstract void change();


}
