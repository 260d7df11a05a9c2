/*
 * Undoable edit that adds or removes a collection of elements on a writeable workflow, undoing the
 * recorded change and redoing it according to adding. While WorkflowEditFactory.undoEnabled is
 * set, undo adds and redo removes regardless, and each edit built under that flag increments the
 * shared Resolver.counter, which ConnectionsUndoableEdit checks when constructed.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.clc.workflow.editor.EditableWorkflowElement;
import com.zalvevio.api.clc.workflow.editor.EditableWorkflowWriteable;
import com.zalvevio.baseimplementation.Resolver;

import java.util.Collection;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

final class ElementsUndoableEdit extends WriteableUndoableEdit {

	private static final long serialVersionUID = 1L;

	private final Collection<EditableWorkflowElement> elements;
	/**
	 * True when the recorded change added the elements.
	 */
	private final boolean adding;

	ElementsUndoableEdit(EditableWorkflowWriteable writeable, Collection<EditableWorkflowElement> elements, boolean add) {
		super(writeable);
		this.elements = elements;
		this.adding = add;
		if (WorkflowEditFactory.undoEnabled) {
			Resolver.counter++;
		}
	}

	protected void performUndo() throws CannotUndoException {
		if (WorkflowEditFactory.undoEnabled) {
			writeable.addElements(elements);
		}else {
			if (adding) {
				writeable.removeElements(elements);
			} else {
				writeable.addElements(elements);
			}
		}
	}

	protected void performRedo() throws CannotRedoException {
		if (WorkflowEditFactory.undoEnabled) {
			writeable.removeElements(elements);
		}
		else {
			if (adding) {
				writeable.addElements(elements);
			} else {
				writeable.removeElements(elements);
			}
		}
	}
}
