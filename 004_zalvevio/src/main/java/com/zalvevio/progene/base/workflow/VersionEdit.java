/*
 * Undoable edit of an element's version. Each applyChange swaps the stored and current values, so
 * with 3.0 stored and the element at 2.0, calls alternate the element between 3.0 and 2.0.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

class VersionEdit extends ElementUndoableEdit {
	private static final long serialVersionUID = 4564154659527801884L;
	private double version;
	
	VersionEdit(EditableWorkflowElement element, double version) {
		super(element);
		this.version = version;
	}

    @Override
    protected void applyChange() {
        double temp = this.element.getVersion();
        element.setVersion(this.version);
        this.version = temp; // Change things around for possible redo
    }
}
