/*
 * Common base for workflow edits: passes the workflow to the ClcUndoableEdit constructor and keeps
 * it in a protected field that subclasses such as AddRemoveElementsEdit use.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;

/**
 * Base class for undoable edits of an {@link EditableWorkflow}.
 */
abstract class WorkflowUndoableEdit extends ClcUndoableEdit {
	private static final long serialVersionUID = 1L;
	protected final EditableWorkflow workflow;
	
	WorkflowUndoableEdit(EditableWorkflow workflow) {
		super(workflow);
		this.workflow = workflow;
	}
}
