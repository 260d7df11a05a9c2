/*
 * Base for undo entries that act on a whole workflow, keeping it in a field that subclasses use
 * for their own steps.
 */
package com.zalvevio.progene.base.workflow.edit;

import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;

abstract class EditableWorkflowUndo extends ClcUndoableEdit {

	private static final long serialVersionUID = 1L;

	protected final EditableWorkflow workflow;

	EditableWorkflowUndo(EditableWorkflow workflow) {
		super(workflow);
		this.workflow = workflow;
	}

}
