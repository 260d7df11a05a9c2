/*
 * Forwards edits of a row's criteria text field to the owner's listener as onTextChanged, passing
 * the field's full current text. Insertions, removals and attribute changes all trigger it, so the
 * listener is called on every keystroke rather than once per finished edit.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.clc.filter.FilterCriteria;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class CriteriaTextListener implements DocumentListener {
	final FilterCriteria filterCriteria;
	final JTextField searchField;
	final CriteriaListPanel owner;

	CriteriaTextListener(final CriteriaListPanel owner, final FilterCriteria filterCriteria,
			final JTextField searchField) {
		super();
		this.owner = owner;
		this.filterCriteria = filterCriteria;
		this.searchField = searchField;
	}

	public void insertUpdate(final DocumentEvent e) {
		updateSearchCriteria();
	}

	public void removeUpdate(final DocumentEvent e) {
		updateSearchCriteria();
	}

	public void changedUpdate(final DocumentEvent e) {
		updateSearchCriteria();
	}

	private void updateSearchCriteria() {
		owner.listener.onTextChanged(filterCriteria, searchField.getText());
	}
}
