/*
 * Records one way a duplication matched the reference: how many copies the inserted symbols
 * contain, three offsets whose sum getRelativeShiftedStartOfReference reports, and optionally the
 * rotated symbols used. The two factories check their own argument and leave every other field at
 * its default. withCycledVariant builds a new instance with sliding information, and toString
 * prints only fields that differ from the defaults.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

class DnaChangeDuplicationCheck {

	/**
	 * These defaults mark the parts a result does not use, and toString compares against them to
	 * decide what to print.
	 */
	private static final int DEFAULT_REPEAT_COUNT = 1;
	private static final int DEFAULT_RELATIVE_SHIFTED_START = 0;
	private static final int DEFAULT_SHIFTED_SLIDED = 0;
	private static final byte[] DEFAULT_CYCLED_VARIANT = null;
	
	private final int repeatCount;
	private final int deltaPointToStartOfReference;
	private final int deltaShiftedThreePrimeRule;
	private final int deltaShiftedSlided;
	/**
	 * Stored as the array passed in, without a copy; getCycledVariant returns that same array.
	 */
	private final byte[] cycledVariant;
	
	/**
	 * The constructor does no validation; only the factories check their arguments.
	 */
	public DnaChangeDuplicationCheck(int repeatCount, int deltaPointToStartOfReference, int deltaShiftedThreePrimeRule, int deltaShiftedSlided, byte[] cycledVariant) {
		this.repeatCount = repeatCount;
		this.deltaPointToStartOfReference = deltaPointToStartOfReference;
		this.deltaShiftedThreePrimeRule = deltaShiftedThreePrimeRule;
		this.deltaShiftedSlided = deltaShiftedSlided;
		this.cycledVariant = cycledVariant;
	}
	
	public int getRepeatCount() {
		return repeatCount;
	}
	
	public int getDeltaPointToStartOfReference() {
		return deltaPointToStartOfReference;
	}

	public int getDeltaShiftedThreePrimeRule() {
		return deltaShiftedThreePrimeRule;
	}

	public int getDeltaShiftedSlided() {
		return deltaShiftedSlided;
	}

	public byte[] getCycledVariant() {
		return cycledVariant;
	}

	/**
	 * Sums the three offsets. Example: forShiftedStart(4, -2) followed by withCycledVariant(-1,
	 * ...) gives -2 + 4 - 1 = 1.
	 */
	public int getRelativeShiftedStartOfReference() {
		return deltaPointToStartOfReference + deltaShiftedThreePrimeRule + deltaShiftedSlided;
	}
	
	/**
	 * Keeps the repeat count and the other two offsets, but replaces any earlier slide and cycled
	 * symbols instead of adding to them.
	 */
	DnaChangeDuplicationCheck withCycledVariant(int slide, byte[] cycledVariant) {
		return new DnaChangeDuplicationCheck(repeatCount, deltaPointToStartOfReference, deltaShiftedThreePrimeRule, slide, cycledVariant);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("dupcheck");
		if (repeatCount != DEFAULT_REPEAT_COUNT) {
			sb.append(" (repeat ").append(repeatCount).append(")");
		}
		if (deltaPointToStartOfReference != DEFAULT_RELATIVE_SHIFTED_START) {
			sb.append(" (shifted to start of ref by ").append(deltaPointToStartOfReference).append(")");
		}
		if (deltaShiftedThreePrimeRule != DEFAULT_RELATIVE_SHIFTED_START) {
			sb.append(" (shifted by 3' rule by ").append(deltaShiftedThreePrimeRule).append(")");
		}
		if (deltaShiftedSlided != DEFAULT_SHIFTED_SLIDED) {
			sb.append(" (shifted by sliding by ").append(deltaShiftedSlided).append(")");
		}
		// Only a null array counts as absent here because the default is compared by reference; an
		// empty array is still printed.
		if (cycledVariant != DEFAULT_CYCLED_VARIANT) {
			sb.append(" (cycled variant ").append(AlphabetTools.convertToString(cycledVariant, AlphabetTools.getDnaAlphabet())).append(")");
		}
		return sb.toString();
	}
	
	/**
	 * Rejects zero or negative counts with IllegalArgumentException; the 3' and slide offsets
	 * start at zero.
	 */
	public static DnaChangeDuplicationCheck forRepeats(int repeatCount, int deltaPointToStartOfReference) {
		checkRepeatCount(repeatCount);
		return new DnaChangeDuplicationCheck(repeatCount, deltaPointToStartOfReference, DEFAULT_RELATIVE_SHIFTED_START, DEFAULT_SHIFTED_SLIDED, DEFAULT_CYCLED_VARIANT);
	}
	
	/*
	 *  deltaPointToStartOfReference is always <= 0, i.e. 0 or negative
	 */
	public static DnaChangeDuplicationCheck forShiftedStart(int deltaShiftedThreePrimeRule, int deltaPointToStartOfReference) {
		// A zero shift is refused, so a result built here always carries a nonzero 3' offset.
		checkDeltaShiftingThreePrimeRule(deltaShiftedThreePrimeRule);
		return new DnaChangeDuplicationCheck(DEFAULT_REPEAT_COUNT, deltaPointToStartOfReference, deltaShiftedThreePrimeRule, DEFAULT_SHIFTED_SLIDED, DEFAULT_CYCLED_VARIANT);
	}

	private static void checkRepeatCount(int repeatCount) throws IllegalArgumentException {
		if (repeatCount <= 0) {
			throw new IllegalArgumentException("Illegal repeat count " + repeatCount);
		}
	}

	private static void checkDeltaShiftingThreePrimeRule(int deltaShiftedThreePrimeRule) {
		if (deltaShiftedThreePrimeRule == 0) {
			throw new IllegalArgumentException("Illegal shifting " + deltaShiftedThreePrimeRule);
		}
	}

}
