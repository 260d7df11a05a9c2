/*
 * Wraps the caller's FilterChangeListener so that every event is passed through unchanged. After a
 * criteria change or removal, the owner also recomputes whether the match buttons are enabled.
 * That recompute runs after forwarding, so it reads the criteria count after the wrapped listener
 * has handled the event. Operator, value, text and match-mode events are only forwarded.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.clc.filter.FilterCriteria;
import com.zalvevio.api.clc.filter.FilterCriteriaOperator;

class ForwardingCriteriaListener implements FilterChangeListener {
	final FilterChangeListener objectListener;
	final GuidanceVariantCriteriaPanel owner;

	ForwardingCriteriaListener(final GuidanceVariantCriteriaPanel owner, final FilterChangeListener objectListener) {
		super();
		this.owner = owner;
		this.objectListener = objectListener;
	}

	public void onCriteriaRemoved(final FilterCriteria criteria) {
		this.objectListener.onCriteriaRemoved(criteria);
		owner.updateMatchEnabled();
	}

	public void onOperatorChanged(final FilterCriteria curCriteria, final FilterCriteriaOperator operator) {
		this.objectListener.onOperatorChanged(curCriteria, operator);
	}

	public void onValueChanged(final FilterCriteria curCriteria, final Object value) {
		this.objectListener.onValueChanged(curCriteria, value);
	}

	public void onEnabledChanged(final boolean enabled) {
		this.objectListener.onEnabledChanged(enabled);
	}

	public void onTextChanged(final FilterCriteria curCriteria, final String newText) {
		this.objectListener.onTextChanged(curCriteria, newText);
	}

	public void onCriteriaChanged(final FilterCriteria criteria) {
		this.objectListener.onCriteriaChanged(criteria);
		owner.updateMatchEnabled();
	}
}
