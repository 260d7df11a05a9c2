/*
 * Undo entry for an element's version. Change swaps the two versions: an element at 2.0 with 1.0
 * stored ends at 1.0 with 2.0 stored, and the next call reverses this.
 */
package com.zalvevio.progene.base.workflow.edit;

import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

class VersionElementUndoableEdit extends EditableWorkflowElementEdit {

	private static final long serialVersionUID = 4564154659527801884L;
	private double oldVersion;
	
	VersionElementUndoableEdit(EditableWorkflowElement element, double oldVersion) {
		super(element);
		this.oldVersion = oldVersion;
	}
	
	protected void change() {
		double elementVersion = element.getVersion();
		element.setVersion(oldVersion);
		oldVersion = elementVersion;
	}
}
