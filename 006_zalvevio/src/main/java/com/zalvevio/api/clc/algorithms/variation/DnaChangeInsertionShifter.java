package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

/**
 * Provides the static method necessary for normalizing insertions in Dna-like strings.
 * 
 * Based on the fact that insertions/deletions in a consensus sequence of an alignment can be moved along the sequence,
 * the insertions are normalized by moving them along the sequence as far as possible in the shifting direction,
 * which is forwards for plus strand and backwards for minus strand.
 */
class DnaChangeInsertionShifter extends DnaChangeHelperBase {

	/**
	 * Gets the most shifted start and variant of a given insertion. It is assumed that {@code variant} and
	 * {@code reference} are aligned around {@code start}.
	 * 
	 * @param seq the reference.
	 * @param variantReversedIfMinus the original variant of the insertion, not null.
	 * @param position the reference start.
	 * @param minusStrand whether the input sequence context is in minus strand.
	 * @return an insertion shift resulting from the most shifted configuration.
	 */
	public static DnaChangeInsertionShift shiftInsertion(SymbolSource seq, byte[] variantReversedIfMinus,
														 int position, boolean minusStrand) {
		// The variant is turned to the plus strand first, so both strands slide in plus-strand
		// coordinates.
		byte[] variant = getPlusStrandVariant(variantReversedIfMinus, minusStrand);
		ShiftingDirection shiftingDirection = ShiftingDirection.byMinusStrand(minusStrand);
		DnaChangeInsertionShift slided = trySlide(seq, variant, position, shiftingDirection);
		// Null means not even a one-step slide was valid.
		if (slided != null) {
			return slided;
		}

		return DnaChangeInsertionShift.noShift();
	}

	private static DnaChangeInsertionShift trySlide(SymbolSource seq, byte[] variant, int position,
													ShiftingDirection shiftingDirection) {
		switch (shiftingDirection) {
			case BACKWARD:
				return slideBackwards(seq, variant, position);
			case FORWARD:
				return slideForwards(seq, variant, position);
			default:
				// No current constant reaches this; it only fires if a new direction is added
				// without a case here.
				throw new IllegalArgumentException("Invalid shifting direction " + shiftingDirection);
		}
	}

	private static DnaChangeInsertionShift slideBackwards(SymbolSource seq, byte[] variant, int position) {
		DnaChangeInsertionShift bestSoFar = null;
		int variantLength = variant.length;
		int repetitionLength = getRepetitionLengthOfSelf(variant);

		// A backward slide is capped by the repetition period as well as by length - 1. Example:
		// "atcatc" has period 3, so the cap is min(5, 3) = 3.
		int slideUpTo = Math.min(variantLength - 1, repetitionLength);
		// Slides stop at the first invalid step. Each valid step replaces bestSoFar, so the
		// furthest consecutive slide wins. A one-symbol variant never enters the loop.
		for (int slideBy = 1; slideBy <= slideUpTo; slideBy++) {
			if (!isValidSlideBackwards(seq, position, variant, slideBy)) {
				break;
			}
			byte[] cycledVariant = getVariantCycledBackwards(variant, slideBy);
			bestSoFar = DnaChangeInsertionShift.cycled(-slideBy, cycledVariant);
		}
		return bestSoFar;
	}

	private static DnaChangeInsertionShift slideForwards(SymbolSource seq, byte[] variant, int position) {
		DnaChangeInsertionShift bestSoFar = null;
		int variantLength = variant.length;

		// A forward slide is capped only by length - 1; cycling by the full length would return
		// the variant unchanged.
		int slideUpTo = variantLength - 1;
		for (int slideBy = 1; slideBy <= slideUpTo; slideBy++) {
			if (!isValidSlideForwards(seq, position, variant, slideBy)) {
				break;
			}
			byte[] cycledVariant = getVariantCycledForwards(variant, slideBy);
			bestSoFar = DnaChangeInsertionShift.cycled(slideBy, cycledVariant);
		}
		return bestSoFar;
	}

}
