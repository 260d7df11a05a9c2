/*
 * Undo entry for adding or removing workflow inputs. The flag given to the constructor selects
 * whether undo removes the stored inputs and redo re-adds them, or the reverse.
 */
package com.zalvevio.progene.base.workflow.edit;

import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

import java.util.Collection;

class WorkflowInputUndo extends AbstractAddRemoveUndo {

	private static final long serialVersionUID = 8442089396735156216L;
	private final Collection<? extends EditableWorkflowElement> inputs;

	WorkflowInputUndo(EditableWorkflow workflow, Collection<? extends EditableWorkflowElement> inputs, boolean isAdding) {
		super(workflow, isAdding);
		this.inputs = inputs;
	}

	protected void doAdd() {
		workflow.addWorkflowInputs(inputs);
	}

	protected void doRemove() {
		workflow.removeWorkflowInputs(inputs);
	}
	




}
