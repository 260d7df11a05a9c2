/*
 * Handles a click on a row's add icon. It creates a new empty filter criteria from the factory,
 * appends a row for it at the bottom of the owner's row panel, lays the panel out again and tells
 * the owner's listener that criteria changed.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.clc.datatypes.bioinformatics.ClcFactoryManager;
import com.zalvevio.api.clc.filter.FilterCriteria;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class AddCriteriaClickListener extends MouseAdapter {
	final ValueComponentFactory provider;
	final CriteriaListPanel owner;

	AddCriteriaClickListener(final CriteriaListPanel owner, final ValueComponentFactory provider) {
		super();
		this.owner = owner;
		this.provider = provider;
	}

	public void mouseClicked(final MouseEvent e) {
		final FilterCriteria criteria = ClcFactoryManager.getInstance().getFilterCriteriaFactory()
				.createFilterCriteria();
		owner.rowPanel.add(owner.createCriteriaRow(provider, criteria));
		owner.rowPanel.revalidate();
		owner.listener.onCriteriaChanged(criteria);
	}
}
