/*
 * Undo entry for putting one element into a group or taking it out. The group is registered as the
 * edited object and is read back through getObject on each step. An addition is undone by removing
 * the element, and a removal is undone by adding the element back together with the stored
 * connections.
 */
package com.zalvevio.progene.base.workflow.edit;

import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowGroup;

import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

class GroupAddRemoveUndo extends ClcUndoableEdit {

	private static final long serialVersionUID = 1L;

	private final EditableWorkflowElement element;
	private final boolean wasAdded;
	/**
	 * Only the add steps use these connections; removing the element takes no connection list.
	 */
	private final List<EditableWorkflowConnection> connections;

	GroupAddRemoveUndo(EditableWorkflowGroup group, EditableWorkflowElement element, List<EditableWorkflowConnection> connections, boolean adding) {
		super(group);
		this.element = element;
		this.connections = connections;
		this.wasAdded = adding;
	}

	@Override
	protected void performUndo() throws CannotUndoException {
		// The cast relies on the object given to the constructor being this group.
		EditableWorkflowGroup group = (EditableWorkflowGroup) getObject();
		if (wasAdded) {
			group.removeElement(element);
		} else {
			group.addElement(element, connections);
		}
	}

	@Override
	protected void performRedo() throws CannotRedoException {
		EditableWorkflowGroup group = (EditableWorkflowGroup) getObject();
		if (wasAdded) {
			group.addElement(element, connections);
		} else {
			group.removeElement(element);
		}
	}
}
