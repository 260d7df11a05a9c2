/*
 * Undo edit for replacing one handler of an element with another. Instead of using the shared
 * applyChange toggle, it overrides undo and redo directly and passes the two handlers to
 * updateHandler in opposite orders, with the same handler collection.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

import java.util.Collection;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

class HandlerUpdateUndoableEdit extends ElementUndoableEdit {

	private static final long serialVersionUID = 1L;

	private final WorkflowHandler oldHandler;
	private final WorkflowHandler newHandler;
	private final Collection<WorkflowHandler> handlers;

	HandlerUpdateUndoableEdit(EditableWorkflowElement element, WorkflowHandler oldHandler, WorkflowHandler newHandler, Collection<WorkflowHandler> handlers) {
		super(element);
		this.oldHandler = oldHandler;
		this.newHandler = newHandler;
		this.handlers = handlers;
	}

	/**
	 * Left empty because performUndo and performRedo below do not route through it.
	 */
	@Override
	protected void applyChange() {
		// do nothing
	}

	@Override
	protected void performRedo() throws CannotRedoException {
		// Redo passes old then new and undo passes them in reverse, so the collection given at
		// construction is used in both directions.
		element.updateHandler(oldHandler, newHandler, handlers);
	}

	@Override
	protected void performUndo() throws CannotUndoException {
		element.updateHandler(newHandler, oldHandler, handlers);
	}

}
