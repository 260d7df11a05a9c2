/*
 * Undo entry for adding or removing workflow elements. The flag passed in picks the direction, and
 * both steps hand the same stored collection to the workflow, so that collection must stay
 * unchanged for undo and redo to match.
 */
package com.zalvevio.progene.base.workflow.edit;

import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

import java.util.Collection;

final class AddRemoveUndo extends AbstractAddRemoveUndo {

	private final Collection<? extends EditableWorkflowElement> elements;
	private static final long serialVersionUID = 1L;

	AddRemoveUndo(EditableWorkflow workflow,Collection<? extends EditableWorkflowElement> elements,
			boolean adding) {
		super(workflow,adding);
		this.elements = elements;
	}
	
	protected void doAdd() {
		workflow.addElements(elements);
	}

	protected void doRemove() {
		workflow.removeElements(elements);
	}
}
