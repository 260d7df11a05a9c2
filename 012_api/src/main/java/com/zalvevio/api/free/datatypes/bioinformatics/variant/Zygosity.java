package com.zalvevio.api.free.datatypes.bioinformatics.variant;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.variant.ZygosityEnumValue;

import java.io.ObjectStreamException;

/**
 * Enum class for storing the zygosity of a variant.
 *
 */
public enum Zygosity implements Replaceable {
	/**
	 * A variant is homozygous when it has an abundance above the homozygous threshold.
	 */
	Homozygous,

	/**
	 * A variant is heterozygous when it has an abundance within the heterozygous threshold range.
	 */
	Heterozygous,

	/**
	 * A variant is Unknown when it does not match the other options.
	 */
	Unknown;

	/**
	 * Resolves the stored name with valueOf. A name that is no longer a constant throws
	 * IllegalArgumentException, so renaming a constant breaks reading stored values.
	 */
	public static final Replacer<?> replacer = new AbstractReplacer<ZygosityEnumValue>(Zygosity.class, ZygosityEnumValue.class) {
		@Override
		public Replaceable getReplacementFor(ZygosityEnumValue value) {
			return Zygosity.valueOf(value.name);
		}
	};

	public void restoreState(Object value) throws ObjectStreamException {
		// Read no state.
		// All state is inherent in the enum itself.
	}

	/**
	 * A method that extracts data from an enum constant into a value object
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		ZygosityEnumValue value = new ZygosityEnumValue();
		// Stores the name, not the ordinal, so reordering constants keeps stored values readable.
		value.name = name();
		return value;
	}

}
