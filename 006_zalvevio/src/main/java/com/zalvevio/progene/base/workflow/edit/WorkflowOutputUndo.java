/*
 * Records adding or removing a set of workflow outputs so the undo base class can replay the
 * change in either direction. doAdd and doRemove apply the same collection to the inherited
 * workflow.
 */
package com.zalvevio.progene.base.workflow.edit;

import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

import java.util.Collection;

class WorkflowOutputUndo extends AbstractAddRemoveUndo {
    private static final long serialVersionUID = 8442089396735156216L;

    /**
     * Held by reference, not copied, so later changes to the caller's collection change what undo
     * and redo apply.
     */
    private final Collection<? extends EditableWorkflowElement> outputs;

    WorkflowOutputUndo(EditableWorkflow workflow, Collection<? extends EditableWorkflowElement> outputs, boolean isAdding) {
        super(workflow, isAdding);
        this.outputs = outputs;
    }

    @Override
    protected void doAdd() {
        workflow.addWorkflowOutputs(outputs);
    }

    @Override
    protected void doRemove() {
        workflow.removeWorkflowOutputs(outputs);
    }
}
