/*
 * A checkbox attribute whose values must spell true or false; it serializes through a
 * CustomBooleanAttributeValue that carries only the shared fields.
 */
package com.zalvevio.api.base.attribute_custom;

import com.zalvevio.framework.attribute.custom.CustomBooleanAttributeValue;

import java.io.ObjectStreamException;

final class CustomBooleanAttribute extends AbstractCustomAttribute {

	public CustomBooleanAttribute(String description, String classKey) {
		super(description, classKey);
	}

	@Override
	public boolean validate(String value) {
		// Lower-casing first makes the check case-insensitive: "TRUE" and "False" pass, while
		// "yes" and "1" do not.
		String val = value.toLowerCase();
		return val.equals("true") || val.equals("false");
	}

	@Override
	public String getAttributeType() {
		return CustomAttributeFactory.BOOLEANTYPE;
	}

	// Replaceable

	public void restoreState(Object state) throws ObjectStreamException {
		// Any state other than a CustomBooleanAttributeValue is rejected with
		// IllegalStateException.
		if (state instanceof CustomBooleanAttributeValue) {
			CustomBooleanAttributeValue val = (CustomBooleanAttributeValue) state;
			super.restoreStateCustomAttribute(val);
		} else {
			throw new IllegalStateException("Wrong class: " + state);
		}

	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		CustomBooleanAttributeValue val = new CustomBooleanAttributeValue();
		super.writeReplaceCustomAttribute(val);
		return val;
	}


}
