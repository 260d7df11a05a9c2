/*
 * Reacts to changes in the shared filter criteria object. Add, remove and criteria-level changes
 * rebuild every row from the object's current list and refresh whether the match buttons are
 * enabled. A match change only re-syncs the radio buttons, and any other event is ignored.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.clc.filter.CriteriaObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;

class CriteriaChangeListener implements ObjectListener {
	final GuidanceVariantCriteriaPanel owner;

	CriteriaChangeListener(final GuidanceVariantCriteriaPanel owner) {
		super();
		this.owner = owner;
	}

	public void eventOccurred(final ObjectEvent e) {
		if (e instanceof CriteriaObjectEvent) {
			final CriteriaObjectEvent coe = (CriteriaObjectEvent) e;

			switch (coe.getChangeType()) {
			case REMOVE:
			case ADD:
			case CRITERIA:
				// Uses the owner's current row editor factory, so rows rebuilt after annotations
				// load get column combos instead of text fields.
				owner.criteriaPanel.setCriteria(owner.criteriaObject.getCriterias(), owner.rowEditorFactory);
				owner.updateMatchEnabled();
				break;
			case MATCH:
				owner.syncMatchSelection();
				break;
			default:
				// Nothing to do
			}
		}
	}
}
