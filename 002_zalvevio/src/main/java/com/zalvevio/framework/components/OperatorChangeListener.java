/*
 * Reports a row's operator choice to the owner's listener together with the row's criteria.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.clc.filter.FilterCriteria;
import com.zalvevio.api.clc.filter.FilterCriteriaOperator;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

class OperatorChangeListener implements ItemListener {
	final JComboBox operandBox;
	final FilterCriteria filterCriteria;
	final CriteriaListPanel owner;

	OperatorChangeListener(final CriteriaListPanel owner, final JComboBox componentBox,
			final FilterCriteria filterCriteria) {
		super();
		this.owner = owner;
		this.operandBox = componentBox;
		this.filterCriteria = filterCriteria;
	}

	public void itemStateChanged(final ItemEvent e) {
		// A combo box fires a deselect for the old item and a select for the new one. Only the
		// select is reported, so each change gives one call, with the item read from the box.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			final Object item = operandBox.getSelectedItem();
			owner.listener.onOperatorChanged(filterCriteria, (FilterCriteriaOperator) item);
		}
	}
}
