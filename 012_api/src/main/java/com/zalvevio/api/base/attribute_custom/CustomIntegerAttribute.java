/*
 * An integer attribute that accepts a string when it parses as an int within a closed range. The
 * two-argument constructor covers the whole int range and marks itself unbounded, and the
 * four-argument one rejects a min greater than the max. isBounded selects between the plain and
 * bounded Number labels. The bounds and the flag are carried by CustomIntegerAttributeValue when
 * serialized.
 */
package com.zalvevio.api.base.attribute_custom;

import com.zalvevio.framework.attribute.custom.CustomIntegerAttributeValue;

import java.io.ObjectStreamException;
import java.util.Objects;

final class CustomIntegerAttribute extends AbstractCustomAttribute implements CustomNumberAttribute {

	private Integer minValue, maxValue;
	private boolean isBounded = false;

	public CustomIntegerAttribute(String description, String classKey) {
		this(description, classKey, Integer.MIN_VALUE, Integer.MAX_VALUE);
		// Needed because the delegated constructor set isBounded to true; without this line an
		// unbounded attribute would report BOUNDEDINTEGERTYPE.
		isBounded = false;
	}

	public CustomIntegerAttribute(String description, String classKey, Integer minValue, Integer maxValue) {
		super(description, classKey);
		if (minValue.compareTo(maxValue) > 0) {
			throw new IllegalArgumentException("Min. Value has to be <= Max. Value");
		}
		this.minValue = minValue;
		this.maxValue = maxValue;
		isBounded = true;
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
	public boolean validate(String value) {
		try {
			// Integer.parseInt takes an optional sign and digits only, so "1.0", " 5" and
			// "2147483648" all throw and return false. With bounds 1 and 100, "100" passes and
			// "101" fails.
			int val = Integer.parseInt(value);
			return val >= minValue && val <= maxValue;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	public String getAttributeType() {
		if (isBounded) {
			return CustomAttributeFactory.BOUNDEDINTEGERTYPE;
		} else {
			return CustomAttributeFactory.INTEGERTYPE;
		}
	}

	// Replaceable

	public void restoreState(Object state) throws ObjectStreamException {
		if (state instanceof CustomIntegerAttributeValue) {
			CustomIntegerAttributeValue val = (CustomIntegerAttributeValue) state;
			super.restoreStateCustomAttribute(val);
			this.minValue = val.minValue;
			this.maxValue = val.maxValue;
			// The flag is restored from the value object rather than recomputed, so a restored
			// attribute keeps its original type label.
			this.isBounded = val.isBounded;
		} else {
			throw new IllegalStateException("Wrong class " + state);
		}

	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		CustomIntegerAttributeValue val = new CustomIntegerAttributeValue();
		super.writeReplaceCustomAttribute(val);
		val.minValue = minValue;
		val.maxValue = maxValue;
		val.isBounded = isBounded;
		return val;
	}

	@Override
	public int hashCode() {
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
		CustomIntegerAttribute other = (CustomIntegerAttribute) obj;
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
