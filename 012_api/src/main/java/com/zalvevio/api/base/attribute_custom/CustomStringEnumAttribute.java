/*
 * A list attribute whose valid values are an ordered, editable list of strings; a value is valid
 * only when it equals one entry exactly. The list takes part in equality and hashing. writeReplace
 * hands the list to CustomStringEnumAttributeValue as is, and restoreState takes it back the same
 * way.
 */
package com.zalvevio.api.base.attribute_custom;

import com.zalvevio.framework.attribute.custom.CustomStringEnumAttributeValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

final class CustomStringEnumAttribute extends AbstractCustomAttribute implements CustomEnumAttribute {

	private List<String> values;

	public CustomStringEnumAttribute(String description, String classKey, String[] values) {
		super(description, classKey);
		if (values != null) {
			// Copies the array into a new ArrayList so that later add and remove calls work and do
			// not touch the caller's array. A null array leaves values null.
			this.values = new ArrayList<String>(Arrays.asList(values));
		}
	}

	private boolean contains(String val) {
		return values.contains(val);
	}

	@Override
	public String[] getValidValues() {
		return values.toArray(new String[values.size()]);
	}

	@Override
	public boolean validate(String value) {
		// Matching is case-sensitive: with values "Red" and "Blue", "red" fails.
		return contains(value);
	}

	@Override
	public void addValueDefinition(String valueDefinition) {
		values.add(valueDefinition);
	}

	@Override
	public void removeValueDefinition(String valueDefinition) {
		// Removes only the first matching entry; addValueDefinition does not check for duplicates.
		values.remove(valueDefinition);
	}

	@Override
	public String getAttributeType() {
		return CustomAttributeFactory.STRINGENUMTYPE;
	}

	// Replaceable

	public void restoreState(Object state) throws ObjectStreamException {
		if (state instanceof CustomStringEnumAttributeValue) {
			CustomStringEnumAttributeValue val = (CustomStringEnumAttributeValue) state;
			super.restoreStateCustomAttribute(val);
			values = val.values;
		} else {
			throw new IllegalStateException("Wrong class: " + state);
		}

	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		CustomStringEnumAttributeValue val = new CustomStringEnumAttributeValue();
		super.writeReplaceCustomAttribute(val);
		val.values = this.values;
		return val;
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), values);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		CustomStringEnumAttribute other = (CustomStringEnumAttribute) obj;
		if (!Objects.equals(values, other.values)) {
			return false;
		}
		return true;
	}

}
