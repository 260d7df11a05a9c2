/*
 * A free-text attribute that accepts every value; it serializes through a
 * CustomStringAttributeValue carrying the shared fields only.
 */
package com.zalvevio.api.base.attribute_custom;

import com.zalvevio.framework.attribute.custom.CustomStringAttributeValue;

import java.io.ObjectStreamException;

final class CustomStringAttribute extends AbstractCustomAttribute {

	public CustomStringAttribute(String description, String classKey) {
		super(description, classKey);
	}

	@Override
	public boolean validate(String value) {
		// No check is made, so even an empty or null value is reported valid.
		return true;
	}

	@Override
	public String getAttributeType() {
		return CustomAttributeFactory.STRINGTYPE;
	}

	// Replaceable
	public void restoreState(Object state) throws ObjectStreamException {
		// Any other state type raises IllegalStateException rather than leaving fields unset.
		if (state instanceof CustomStringAttributeValue) {
			CustomStringAttributeValue val = (CustomStringAttributeValue) state;
			super.restoreStateCustomAttribute(val);
		} else {
			throw new IllegalStateException("Wrong class: " + state);
		}

	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		CustomStringAttributeValue val = new CustomStringAttributeValue();
		super.writeReplaceCustomAttribute(val);
		return val;
	}


}
