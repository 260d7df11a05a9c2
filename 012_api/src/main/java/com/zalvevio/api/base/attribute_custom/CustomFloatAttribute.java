/*
 * A decimal attribute that accepts a string when it parses as a float within a closed range. The
 * two-argument constructor spans all finite floats and marks itself unbounded, while the
 * four-argument one keeps the given bounds. isBounded picks the type label. The bounds and the
 * flag travel through CustomFloatAttributeValue in writeReplace and restoreState.
 */
package com.zalvevio.api.base.attribute_custom;

import com.zalvevio.framework.attribute.custom.CustomFloatAttributeValue;

import java.io.ObjectStreamException;
import java.util.Objects;

class CustomFloatAttribute extends AbstractCustomAttribute implements CustomNumberAttribute {

	private Float minValue, maxValue;
	private boolean isBounded = false;

	public CustomFloatAttribute(String description, String classKey) {
		this(description, classKey, -Float.MAX_VALUE, Float.MAX_VALUE);
		// The delegated constructor sets isBounded to true, so it must be reset here for the
		// attribute to report FLOATTYPE.
		isBounded = false;
	}

	public CustomFloatAttribute(String description, String classKey, Float minValue, Float maxValue) {
		super(description, classKey);
		if (minValue.compareTo(maxValue) > 0) {
			throw new IllegalArgumentException("Min. Value has to be <= Max. Value");
		}
		this.minValue = minValue;
		this.maxValue = maxValue;
		isBounded = true;
	}

	@Override
	public boolean validate(String value) {
		try {
			float val = Float.parseFloat(value);
			// Float.parseFloat accepts forms such as "1e3". "NaN" fails both comparisons and
			// "Infinity" lies above Float.MAX_VALUE, so both are rejected even when unbounded.
			// With bounds 0 and 10, "10" passes and "10.5" does not.
			return val >= minValue && val <= maxValue;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	public Number getMinimumValue() {
		return minValue;
	}

	@Override
	public Number getMaximumValue() {
		return maxValue;
	}

	@Override
	public String getAttributeType() {
		if (isBounded) {
			return CustomAttributeFactory.BOUNDEDFLOATTYPE;
		} else {
			return CustomAttributeFactory.FLOATTYPE;
		}
	}

	// Replaceable

	public void restoreState(Object state) throws ObjectStreamException {
		if (state instanceof CustomFloatAttributeValue) {
			CustomFloatAttributeValue val = (CustomFloatAttributeValue) state;
			super.restoreStateCustomAttribute(val);
			minValue = val.minValue;
			maxValue = val.maxValue;
			isBounded = val.isBounded;
		} else {
			throw new IllegalStateException("Wrong class: " + state);
		}

	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		CustomFloatAttributeValue val = new CustomFloatAttributeValue();
		super.writeReplaceCustomAttribute(val);
		val.minValue = minValue;
		val.maxValue = maxValue;
		val.isBounded = isBounded;
		return val;
	}

	@Override
	public int hashCode() {
		// The bounds and the flag join the shared fields, so attributes that differ only in range
		// are unequal.
		return Objects.hash(super.hashCode(), isBounded, maxValue, minValue);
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
		CustomFloatAttribute other = (CustomFloatAttribute) obj;
		if (isBounded != other.isBounded) {
			return false;
		}
		if (!Objects.equals(maxValue, other.maxValue)) {
			return false;
		}
		if (!Objects.equals(minValue, other.minValue)) {
			return false;
		}
		return true;
	}

}
