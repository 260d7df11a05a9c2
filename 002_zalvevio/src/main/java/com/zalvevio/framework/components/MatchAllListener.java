/*
 * Reports the match mode and is attached only to Match all. Selecting Match all sends true.
 * Choosing Match any in the same group deselects Match all, which sends false.
 */
package com.zalvevio.framework.components;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class MatchAllListener implements ItemListener {
	final GuidanceVariantCriteriaPanel owner;

	MatchAllListener(final GuidanceVariantCriteriaPanel owner) {
		super();
		this.owner = owner;
	}

	public void itemStateChanged(final ItemEvent e) {
		owner.criteriaListener.onEnabledChanged(e.getStateChange() == ItemEvent.SELECTED);
	}
}
