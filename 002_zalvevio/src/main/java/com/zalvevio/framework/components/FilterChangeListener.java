/*
 * Receives edits to a filter criterion: criteria that change or are removed, new text, values and
 * operators, and an enabled toggle that carries no criterion. ColumnSelectionListener and
 * DelayedCommitListener call onValueChanged with the criterion and the new column name or text.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.clc.filter.FilterCriteria;
import com.zalvevio.api.clc.filter.FilterCriteriaOperator;

/**
 * A filter criteria listener listening for updates of filter
 * criteria values.
 */

public interface FilterChangeListener {
	
	void onCriteriaChanged(final FilterCriteria criteria);
	
	void onCriteriaRemoved(final FilterCriteria criteria);
	
	void onTextChanged(final FilterCriteria criteria, final String newText);
	
	void onValueChanged(final FilterCriteria criteria, final Object newValue);
	
	void onOperatorChanged(final FilterCriteria criteria, final FilterCriteriaOperator newOperator);
	
	void onEnabledChanged(final boolean enabled);
}
