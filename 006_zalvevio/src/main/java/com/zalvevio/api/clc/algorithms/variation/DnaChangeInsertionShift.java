package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

/**
 * Represents the result of an insertion "shift". An insertion shift is by itself given by two components: delta
 * shifted by sliding and cycled variant. The particular purpose of the insertion shift is to make normalization of
 * equivalent insertion variants possible regardless of whether sequence context is in plus or minus strand.
 */
class DnaChangeInsertionShift {

	/**
	 * Signed slide: positive means forwards, negative means backwards, and 0 means no shift.
	 */
	private final int deltaShiftedSlided;
	/**
	 * Null only for noShift(); cycled() is documented to take a non-null array of the variant's
	 * length.
	 */
	private final byte[] cycledVariant;

	/**
	 * @param deltaShiftedSlided the total delta shifted due to cycling.
	 * @param cycledVariant the cycled variant.
	 */
	public DnaChangeInsertionShift(int deltaShiftedSlided, byte[] cycledVariant) {
		this.deltaShiftedSlided = deltaShiftedSlided;
		// The array is kept as given, so later changes by the caller show through here.
		this.cycledVariant = cycledVariant;
	}

	/** Gets the delta shifted by sliding. */
	public int getDeltaShiftedSlided() {
		return deltaShiftedSlided;
	}

	/**
	 * Gets the cycled variant.
	 * 
	 * @return a byte array symbolizing the cycled variant or {@code null} if none exists.
	 */
	public byte[] getCycledVariant() {
		return cycledVariant;
	}

	/** Gets the relative start shift for the corresponding reference sequence of this change. */
	public int getRelativeShiftedStartOfReference() {
		// The reference start moves by exactly the slide amount, sign included.
		return deltaShiftedSlided;
	}

	/** Gets the default shifted insertion when no shift was made. */
	private static final int DEFAULT_SHIFTED = 0;
	/** Gets the default cycled variant a {@code null} /non existing value. */
	private static final byte[] DEFAULT_CYCLED_VARIANT = null;


	/** Prints a description of this insertion shift. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("insshift");
		if (deltaShiftedSlided != DEFAULT_SHIFTED) {
			sb.append(" (").append(deltaShiftedSlided).append(" by sliding)");
		}
		// A reference check against null works here because the default is null itself.
		if (cycledVariant != DEFAULT_CYCLED_VARIANT) {
			sb.append(" (cycled variant ");
			String cycledVariantString = AlphabetTools.convertToString(cycledVariant, AlphabetTools.getDnaAlphabet());
			sb.append(cycledVariantString);
			sb.append(")");
		}
		return sb.toString();
	}

	/**
	 * @param deltaShiftedSlided the total delta shifted due to cycling, in range [1..length of variant] and with
	 *         negative values interpreted as backwards sliding.
	 * @param newCycledVariant the new cycled variant, not null and with same length as old variant.
	 * @return the resulting insertion shift.
	 */
	public static DnaChangeInsertionShift cycled(int deltaShiftedSlided, byte[] newCycledVariant) {
		// Example: a backward slide of 2 passes -2.
		return new DnaChangeInsertionShift(deltaShiftedSlided, newCycledVariant);
	}

	/**
	 * Handles the special case where no shift was made.
	 * 
	 * @return the insertion shift with delta shifted = 0 and cycled variant = null.
	 */
	public static DnaChangeInsertionShift noShift() {
		return new DnaChangeInsertionShift(DEFAULT_SHIFTED, DEFAULT_CYCLED_VARIANT);
	}
}
