/*
 * Stores the input order from before and after a reorder. Undo reapplies oldOrder and redo
 * reapplies newOrder through updateWorkflowInputOrder, called on the workflow inherited from
 * WorkflowUndoableEdit. Both lists are held by reference, so the caller must not change them
 * afterwards, or undo and redo would apply the changed order.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/** Undoable edit for moving workflow inputs.
 */
public final class WorkflowInputOrderEdit extends WorkflowUndoableEdit {
    /**
     * Takes newOrder first and oldOrder second, the reverse of a before-then-after order.
     */
    public WorkflowInputOrderEdit(EditableWorkflow workflow, List<EditableWorkflowElement> newOrder,
                                  List<EditableWorkflowElement> oldOrder) {
        super(workflow);
        this.newOrder = newOrder;
        this.oldOrder = oldOrder;
    }

    @Override
    protected void performUndo() throws CannotUndoException {
        workflow.updateWorkflowInputOrder(oldOrder);
    }

    @Override
    protected void performRedo() throws CannotRedoException {
        workflow.updateWorkflowInputOrder(newOrder);
    }

    private static final long serialVersionUID = 1L;

    private final List<EditableWorkflowElement> newOrder;
    private final List<EditableWorkflowElement> oldOrder;
}
