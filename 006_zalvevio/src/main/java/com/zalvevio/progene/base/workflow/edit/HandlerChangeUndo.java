/*
 * Undo entry for replacing an element's handler. Unlike the other element edits, it overrides undo
 * and redo directly: redo asks the element to move from the old handler to the new one, undo asks
 * for the reverse, and both pass the same connection handlers. Its fields are final, so this entry
 * never swaps state.
 */
package com.zalvevio.progene.base.workflow.edit;

import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

import java.util.Collection;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

class HandlerChangeUndo extends EditableWorkflowElementEdit {

	private static final long serialVersionUID = 1L;

	private final WorkflowHandler handler;
	private final WorkflowHandler newHandler;
	private final Collection<WorkflowHandler> connectionHandlers;

	HandlerChangeUndo(EditableWorkflowElement theElement, WorkflowHandler handler, WorkflowHandler newHandler, 
			Collection<WorkflowHandler> connectionHandlers) {
		super(theElement);
		this.handler = handler;
		this.newHandler = newHandler;
		this.connectionHandlers = connectionHandlers;
	}

	@Override
	protected void performRedo() throws CannotRedoException {
		element.updateHandler(handler, newHandler, connectionHandlers);
	}

	@Override
	protected void performUndo() throws CannotUndoException {
		// The arguments are in the opposite order from redo, so undo moves from the new handler
		// back to the old one.
		element.updateHandler(newHandler, handler, connectionHandlers);
	}

	@Override
	protected void change() {
		// Change will never be called for this subclass; see above two methods
		// instead
	}
}
