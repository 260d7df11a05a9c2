/*
 * Supplies the value editor used once a guidance track's annotations are loaded. Each row gets a
 * combo component built from the owner's table model, the fixed column names, the row's operator
 * box and its criteria.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.clc.filter.FilterCriteria;
import com.zalvevio.api.clc.filter.FilterCriteriaOperator;

import javax.swing.JComboBox;

class ColumnFilterProvider extends ValueComponentFactory {
	final String[] columnNames;
	final GuidanceVariantCriteriaPanel owner;

	ColumnFilterProvider(final GuidanceVariantCriteriaPanel owner, final String[] columnNames) {
		super();
		this.owner = owner;
		this.columnNames = columnNames;
	}

	public ValueComponent createComponent(final FilterCriteria criteria,
			final JComboBox<FilterCriteriaOperator> operatorBox) {
		// The table model is read from the owner on each call, so a row built later sees whatever
		// model the owner holds at that time.
		return new ColumnComboComponent(owner.tableModel, columnNames, operatorBox, criteria);
	}
}
