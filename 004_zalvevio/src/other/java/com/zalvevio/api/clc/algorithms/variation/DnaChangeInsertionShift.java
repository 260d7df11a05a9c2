/*
 * Holds the result of shifting an insertion: only a slide offset and the rotated symbols, built
 * through cycled or noShift.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

class DnaChangeInsertionShift {

	private static final int DEFAULT_SHIFTED = 0;
	private static final byte[] DEFAULT_CYCLED_VARIANT = null;
	
	private final int deltaShiftedSlided;
	private final byte[] cycledVariant;

	public DnaChangeInsertionShift(int shiftedSlided, byte[] cycledVariant) {
		this.deltaShiftedSlided = shiftedSlided;
		this.cycledVariant = cycledVariant;
	}

	public int getDeltaShiftedSlided() {
		return deltaShiftedSlided;
	}

	public byte[] getCycledVariant() {
		return cycledVariant;
	}

	/**
	 * With no other offsets the relative start is just the slide, so cycled(-2, ...) reports -2.
	 */
	public int getRelativeShiftedStartOfReference() {
		return deltaShiftedSlided;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("insshift");
		if (deltaShiftedSlided != 0) {
			sb.append(" (").append(deltaShiftedSlided).append(" by sliding)");
		}
		// Only a null array counts as absent; an empty array is still printed.
		if (cycledVariant != DEFAULT_CYCLED_VARIANT) {
			sb.append(" (cycled variant ").append(AlphabetTools.convertToString(cycledVariant, AlphabetTools.getDnaAlphabet())).append(")");
		}
		return sb.toString();
	}
	
	public static DnaChangeInsertionShift cycled(int shift, byte[] cycledVariant) {
		return new DnaChangeInsertionShift(shift, cycledVariant);
	}

	/**
	 * Zero slide and null symbols, so toString prints only the label.
	 */
	public static DnaChangeInsertionShift noShift() {
		return new DnaChangeInsertionShift(DEFAULT_SHIFTED, DEFAULT_CYCLED_VARIANT);
	}

}
