/*
 * applyChange adds the stored elements as workflow inputs and revertChange removes that same
 * collection. WorkflowEdits passes applyOnUndo as true for adding inputs and false for removing
 * them.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

import java.util.Collection;

/** Undoable edit that can add/remove inputs.
 * 
 *
 */
class WorkflowInputsEdit extends ReversibleWorkflowEdit {

    /**
     * Shares its value with WorkflowOutputsEdit.
     */
    private static final long serialVersionUID = 8442089396735156216L;
    
    private final Collection<? extends EditableWorkflowElement> inputs;
    
    WorkflowInputsEdit(EditableWorkflow workflow, Collection<? extends EditableWorkflowElement> inputs, boolean applyOnUndo) {
        super(workflow, applyOnUndo);
        this.inputs = inputs;
    }
    
    @Override
    protected void applyChange() {
        workflow.addWorkflowInputs(inputs);

    }

    @Override
    protected void revertChange() {
        workflow.removeWorkflowInputs(inputs);
    }
}
