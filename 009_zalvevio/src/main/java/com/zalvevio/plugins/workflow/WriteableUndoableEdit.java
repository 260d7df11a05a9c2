/*
 * Base for edits on an EditableWorkflowWriteable, keeping it typed in writeable so subclasses need
 * no cast from getObject.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.clc.workflow.editor.EditableWorkflowWriteable;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;

abstract class WriteableUndoableEdit extends ClcUndoableEdit {

	protected final EditableWorkflowWriteable writeable;

	WriteableUndoableEdit(EditableWorkflowWriteable writeable) {
		super(writeable);
		this.writeable = writeable;
	}

}
