/*
 * applyChange adds the stored elements as workflow outputs and revertChange removes that same
 * collection. WorkflowEdits passes applyOnUndo as true for adding outputs and false for removing
 * them.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

import java.util.Collection;

/** Undoable edit that can add/remove outputs.
 * 
 *
 */
class WorkflowOutputsEdit extends ReversibleWorkflowEdit {

    /**
     * Shares its value with WorkflowInputsEdit.
     */
    private static final long serialVersionUID = 8442089396735156216L;
    
    private final Collection<? extends EditableWorkflowElement> outputs;
    
    WorkflowOutputsEdit(EditableWorkflow workflow, Collection<? extends EditableWorkflowElement> outputs, boolean applyOnUndo) {
        super(workflow, applyOnUndo);
        this.outputs = outputs;
    }
    
    @Override
    protected void applyChange() {
        workflow.addWorkflowOutputs(outputs);

    }

    @Override
    protected void revertChange() {
        workflow.removeWorkflowOutputs(outputs);
    }
}
