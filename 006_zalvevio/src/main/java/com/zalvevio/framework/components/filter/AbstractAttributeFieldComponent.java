/*
 * Routes the single-value accessors through the list accessors, whose defaults return
 * CreateList.of() and ignore their input, so subclasses need override only getValues and
 * setValues.
 */
package com.zalvevio.framework.components.filter;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;

import java.util.List;

abstract class AbstractAttributeFieldComponent implements AttributeFieldComponent {

	@Override
	public String getValue() {
		return Null.firstFromList(getValues());
	}

	@Override
	public void setValue(String value) {
		setValues(CreateList.of(value));
	}

	@Override
	public List<String> getValues() {
		return CreateList.of();
	}

	@Override
	public void setValues(List<String> values) {
	}

}
