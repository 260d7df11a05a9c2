/*
 * A link attribute that accepts a value only if java.net.URL can parse it; it serializes through a
 * CustomHyperLinkAttributeValue holding the shared fields.
 */
package com.zalvevio.api.base.attribute_custom;

import com.zalvevio.framework.attribute.custom.CustomHyperLinkAttributeValue;

import java.io.ObjectStreamException;
import java.net.MalformedURLException;
import java.net.URL;

final class CustomHyperLinkAttribute extends AbstractCustomAttribute {

	public CustomHyperLinkAttribute(String description, String classKey) {
		super(description, classKey);
	}

	@Override
	public boolean validate(String value) {
				try {
					new URL(value);
				} catch (MalformedURLException e) {
					return false;
				}
				return true;
	}

	@Override
	public String getAttributeType() {
		return CustomAttributeFactory.HYPERLINKTYPE;
	}

	// Replaceable

	public void restoreState(Object state) throws ObjectStreamException {
		if (state instanceof CustomHyperLinkAttributeValue) {
			CustomHyperLinkAttributeValue val = (CustomHyperLinkAttributeValue) state;
			super.restoreStateCustomAttribute(val);
		} else {
			throw new IllegalStateException("Wrong class: " + state);
		}

	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		CustomHyperLinkAttributeValue val = new CustomHyperLinkAttributeValue();
		super.writeReplaceCustomAttribute(val);
		return val;
	}


}
