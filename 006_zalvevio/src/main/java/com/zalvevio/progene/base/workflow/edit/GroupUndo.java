package com.zalvevio.progene.base.workflow.edit;

import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowGroup;

import java.util.Collection;

/**
 * Undo for adding (isAdding true) or removing workflow groups. Undo runs the opposite operation on
 * the same group collection.
 */
class GroupUndo extends AbstractAddRemoveUndo {

	private static final long serialVersionUID = 1L;
	
	private final Collection<EditableWorkflowGroup> groups;

	GroupUndo(EditableWorkflow workflow,
			Collection<EditableWorkflowGroup> groups, boolean isAdding) {
		super(workflow, isAdding);
		this.groups = groups;
	}

	protected void doAdd() {
		workflow.addWorkflowGroups(groups);

	}

	protected void doRemove() {
		workflow.removeWorkflowGroups(groups);
	}

}
