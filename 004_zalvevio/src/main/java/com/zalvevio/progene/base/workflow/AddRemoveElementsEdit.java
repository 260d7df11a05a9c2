/*
 * Adds or removes one fixed collection of workflow elements on undo and redo. With applyOnUndo
 * true, undo removes them and redo adds them back; with false, both directions are reversed.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

import java.util.Collection;

/**
 * Adds or removes the specified elements on undo and redo, depending
 * on "applyOnUndo".
 */
final class AddRemoveElementsEdit extends ReversibleWorkflowEdit {
    /**
     * Kept as the caller's collection, not a copy, so later changes to it alter what undo and redo
     * touch.
     */
    private final Collection<? extends EditableWorkflowElement> elements;
    private static final long serialVersionUID = 1L;

    AddRemoveElementsEdit(EditableWorkflow workflow, Collection<? extends EditableWorkflowElement> elements, boolean applyOnUndo) {
        super(workflow, applyOnUndo);
        this.elements = elements;
    }

    @Override
    protected void applyChange() {
        this.workflow.addElements(this.elements);
    }

    @Override
    protected void revertChange() {
        this.workflow.removeElements(this.elements);
    }
}
