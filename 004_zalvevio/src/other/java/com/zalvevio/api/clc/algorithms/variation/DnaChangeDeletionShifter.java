/*
 * Finds how far a deleted stretch of DNA can be moved along the reference while deleting it still
 * gives the same sequence, searching in the one direction that the referenceIsRightmost flag
 * selects. shiftDeletion orients the symbols and then weighs two kinds of candidate. One is a
 * plain shift in whole repeat periods. The other first slides the deletion by a few bases and
 * rotates its symbols to match. The candidate with the largest absolute offset wins, and all
 * reference reads, periods, rotations and symbol comparisons come from DnaChangeHelperBase.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

class DnaChangeDeletionShifter extends DnaChangeHelperBase {

	public static DnaChangeDeletionShift shiftDeletion(SymbolSource reference, byte[] deletedVariantSymbols, int deletionStart, int deletionEnd, boolean referenceIsRightmost) {
		byte[] variantPlusStrandSymbols = getPlusStrandVariant(deletedVariantSymbols, referenceIsRightmost);
		// Orientation and direction both follow referenceIsRightmost: true searches BACKWARD,
		// false searches FORWARD.
		ShiftingDirection shiftingDirection = ShiftingDirection.byMinusStrand(referenceIsRightmost);
		if (ShiftingDirection.BACKWARD == shiftingDirection) {
			return shiftBackwards(reference, variantPlusStrandSymbols, deletionStart, deletionEnd);
		} else {
			return shiftForwards(reference, variantPlusStrandSymbols, deletionStart, deletionEnd);
		}
	}
	
	private static DnaChangeDeletionShift shiftBackwards(SymbolSource reference, byte[] deletedVariantSymbols, int deletionStart, int deletionEnd) {
		// Ties in bestOf keep the first argument, so a slid result replaces the plain one only
		// when it moves strictly farther.
		return bestOf(
				shiftBackwardsWithoutSliding(reference, deletedVariantSymbols, deletionStart, deletionEnd),
				shiftBackwardsWithSliding(reference, deletedVariantSymbols, deletionStart, deletionEnd));
	}
	
	private static DnaChangeDeletionShift shiftForwards(SymbolSource reference, byte[] deletedVariantSymbols, int deletionStart, int deletionEnd) {
		return bestOf(
				shiftForwardsWithoutSliding(reference, deletedVariantSymbols, deletionStart, deletionEnd),
				shiftForwardsWithSliding(reference, deletedVariantSymbols, deletionStart, deletionEnd));
	}
	
	private static DnaChangeDeletionShift shiftBackwardsWithoutSliding(SymbolSource reference, byte[] deletedVariantSymbols, int deletionStart, int deletionEnd) {
		// Steps back one repeat period at a time; for a deleted CACA the period is 2, so offsets
		// -2, -4 and so on are tried until the reference stops matching.
		return doShift(reference, deletedVariantSymbols, deletionStart, deletionEnd, -getRepetitionLengthOfSelf(deletedVariantSymbols));
	}
	
	private static DnaChangeDeletionShift shiftForwardsWithoutSliding(SymbolSource reference, byte[] deletedVariantSymbols, int deletionStart, int deletionEnd) {
		return doShift(reference, deletedVariantSymbols, deletionStart, deletionEnd, getRepetitionLengthOfSelf(deletedVariantSymbols));
	}
	
	private static DnaChangeDeletionShift shiftBackwardsWithSliding(SymbolSource reference, byte[] deletedVariantSymbols, int deletionStart, int deletionEnd) {
		DnaChangeDeletionShift deletionShift = null;
		int permutedVariantSymbolsLength = deletedVariantSymbols.length;
		int repetitionLengthOfVariantCopy = getRepetitionLengthOfSelf(deletedVariantSymbols);
		// A slide is at most one less than the deletion length and at most its repeat period; ACG
		// (period 3) tries slides 1 and 2, and AAAA (period 2) also tries 1 and 2.
		int maxSlide = Math.min(permutedVariantSymbolsLength - 1, repetitionLengthOfVariantCopy);
		for (int slide = 1; slide <= maxSlide; ++slide) {
			// Sliding back is valid only when the slide reference bases just before deletionStart
			// equal the last slide deleted symbols. Deleting the right-rotated symbols one slide
			// earlier then removes the same sequence, e.g. CAG with a G before it becomes GCA one
			// base earlier.
			if (isValidSlideBackwards(reference, deletionStart, deletedVariantSymbols, slide)) {
				byte[] permutedVariantSymbols = getVariantCycledBackwards(deletedVariantSymbols, slide);
				DnaChangeDeletionShift shiftedVariant = shiftBackwardsWithoutSliding(reference, permutedVariantSymbols, deletionStart - slide, deletionEnd - slide);
				if (shiftedVariant != null) {
					// The candidate records the slide as a negative offset together with the
					// rotated symbols, and the running best keeps the largest absolute relative
					// start.
					deletionShift = bestOf(deletionShift, shiftedVariant.withCycledVariant(-slide, permutedVariantSymbols));
				}
			}
		}
		// Stays null when no slide passes the reference check; bestOf in the caller then falls
		// back to the plain shift.
		return deletionShift;
	}

	private static DnaChangeDeletionShift shiftForwardsWithSliding(SymbolSource reference, byte[] deletedVariantSymbols, int deletionStart, int deletionEnd) {
		DnaChangeDeletionShift deletionShift = null;
		int permutedVariantSymbolsLength = deletedVariantSymbols.length;
		int repetitionLengthOfVariant = getRepetitionLengthOfSelf(deletedVariantSymbols);
		int maxSlide = Math.min(permutedVariantSymbolsLength - 1, repetitionLengthOfVariant);
		for (int slide = 1; slide <= maxSlide; ++slide) {
			// This mirrors the backward case: the slide reference bases from deletionEnd on must
			// equal the first slide deleted symbols. The left-rotated symbols, e.g. CAG becoming
			// AGC for slide 1, then describe the same deletion moved slide bases later.
			if (isValidSlideForwards(reference, deletionEnd, deletedVariantSymbols, slide)) {
				byte[] permutedVariantSymbols = getVariantCycledForwards(deletedVariantSymbols, slide);
				DnaChangeDeletionShift shiftedVariant = shiftForwardsWithoutSliding(reference, permutedVariantSymbols, deletionStart + slide, deletionEnd + slide);
				if (shiftedVariant != null) {
					deletionShift = bestOf(deletionShift, shiftedVariant.withCycledVariant(slide, permutedVariantSymbols));
				}
			}
		}
		return deletionShift;
	}

	/**
	 * Moves the deletion window by step for as long as the reference under the moved window still
	 * equals the deleted symbols. The loop stops at the first offset that fails or leaves the
	 * reference, so shift - step is the last offset that matched. Example: CA deleted at 10..12,
	 * with CACA at 12..16 and GG after it, step 2 matches at 2 and 4, fails at 6, and gives
	 * shifted(4).
	 */
	private static DnaChangeDeletionShift doShift(SymbolSource reference, byte[] deletedVariantSymbols, int deletionStart, int deletionEnd, int step) {
		int shift = step;
		boolean wasMatching = false;
		while (isMatchingWithShifting(reference, deletionStart, deletionEnd, deletedVariantSymbols, shift)) {
			wasMatching = true;
			shift += step;
		}
		// With no match at all the result is noShift, not shifted(0).
		if (wasMatching) {
			return DnaChangeDeletionShift.shifted(shift - step);
		} else {
			return DnaChangeDeletionShift.noShift();
		}
	}

	/**
	 * A null input is skipped and the result is null only when both inputs are null; otherwise the
	 * larger absolute relative start wins, and ties go to shiftA.
	 */
	private static DnaChangeDeletionShift bestOf(DnaChangeDeletionShift shiftA, DnaChangeDeletionShift shiftB) {
		if (shiftA == null || shiftB == null) {
			if (shiftA != null) {
				return shiftA;
			}
			if (shiftB != null) {
				return shiftB;
			}
			return null;
		}
		if (Math.abs(shiftA.getRelativeShiftedStartOfReference()) >= Math.abs(shiftB.getRelativeShiftedStartOfReference())) {
			return shiftA;
		} else {
			return shiftB;
		}
	}
	
}
