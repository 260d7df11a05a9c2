/*
 * Undo entry for an element's parameter names. Change stores the element's current map before
 * installing the saved one, so repeated calls toggle between the two name maps.
 */
package com.zalvevio.progene.base.workflow.edit;

import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

import java.util.Map;

class ParameterNamesUndoEdit extends EditableWorkflowElementEdit {

	private static final long serialVersionUID = 1L;
	private Map<String, String> names;

	ParameterNamesUndoEdit(EditableWorkflowElement element, Map<String, String> names) {
		super(element);
		this.names = names;
	}

	@Override
	protected void change() {
		Map<String, String> cNames = element.getParameterNames();
		element.setParameterNames(names);
		names = cNames;

	}

}
