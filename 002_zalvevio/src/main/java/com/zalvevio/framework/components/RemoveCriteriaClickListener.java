/*
 * Removes a row when its remove icon is clicked. Its criteria is taken out of the owner's map by
 * the row's key, the row panel is detached and laid out again, and the listener gets
 * onCriteriaRemoved.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.clc.filter.FilterCriteria;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

class RemoveCriteriaClickListener extends MouseAdapter {
	final String key;
	final JPanel innerPanel;
	final CriteriaListPanel owner;

	RemoveCriteriaClickListener(final CriteriaListPanel owner, final String key, final JPanel innerPanel) {
		super();
		this.owner = owner;
		this.key = key;
		this.innerPanel = innerPanel;
	}

	public void mouseClicked(final MouseEvent e) {
		// With a single row left, clicking remove does nothing.
		if (owner.criteriaRows.size() > 1) {
			final FilterCriteria criteria = owner.criteriaRows.remove(key);
			owner.rowPanel.remove(innerPanel);
			owner.rowPanel.revalidate();
			owner.listener.onCriteriaRemoved(criteria);
		}
	}
}
