/*
 * Supplies the default value editor, a plain text field bound to the row's criteria. It is used
 * until a guidance track's columns are loaded, and the operator box is not passed on.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.clc.filter.FilterCriteria;
import com.zalvevio.api.clc.filter.FilterCriteriaOperator;

import javax.swing.JComboBox;

class CriteriaEditorProvider extends ValueComponentFactory {
	final GuidanceVariantCriteriaPanel owner;

	CriteriaEditorProvider(final GuidanceVariantCriteriaPanel owner) {
		super();
		this.owner = owner;
	}

	public ValueComponent createComponent(final FilterCriteria criteria,
			final JComboBox<FilterCriteriaOperator> operatorBox) {
		return new TextFieldValueComponent(criteria);
	}
}
