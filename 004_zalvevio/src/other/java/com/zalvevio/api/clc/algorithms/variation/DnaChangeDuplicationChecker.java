/*
 * Decides whether inserted symbols duplicate the reference next to the insertion point and, if so,
 * which description to prefer. The public checkDuplication orients the symbols and tests the
 * window just before the point (PRECEDING) and the window just after it (SUCCEEDING). On each side
 * it tries the symbols as given and also rotated versions moved by a few bases. Each attempt first
 * looks for the symbols as copies of a unit at the window's edge, and a single-copy match may then
 * be walked further in whole repeat periods. bestOf ranks results by fewer copies first, then by
 * how far the start moved in the chosen direction.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

class DnaChangeDuplicationChecker extends DnaChangeHelperBase {

	/**
	 * Says which side of the insertion point the compared reference window lies on;
	 * ShiftingDirection pairs each direction with one side.
	 */
	enum ReferenceSide { PRECEDING, SUCCEEDING };
	
	public static DnaChangeDuplicationCheck checkDuplication(SymbolSource reference, byte[] allelePlusStrandSymbols, int duplicationStart, boolean referenceIsRightmost) {
		allelePlusStrandSymbols = getPlusStrandVariant(allelePlusStrandSymbols, referenceIsRightmost);
		ShiftingDirection shiftingDirection = ShiftingDirection.byMinusStrand(referenceIsRightmost);
		// Ties in bestOf keep the first argument, so an equally ranked preceding match wins over a
		// succeeding one.
		return bestOf(
				checkDuplicationOfPreceding(reference, allelePlusStrandSymbols, duplicationStart, shiftingDirection),
				checkDuplicationOfSucceeding(reference, allelePlusStrandSymbols, duplicationStart, shiftingDirection),
				shiftingDirection);
	}
	
	private static DnaChangeDuplicationCheck checkDuplicationOfPreceding(SymbolSource reference, byte[] variantPlusStrandSymbols, int duplicationStart, ShiftingDirection shiftingDirection) {
		return checkDuplication(reference, variantPlusStrandSymbols, duplicationStart, shiftingDirection, ReferenceSide.PRECEDING);
	}

	private static DnaChangeDuplicationCheck checkDuplicationOfSucceeding(SymbolSource reference, byte[] variantPlusStrandSymbols, int duplicationStart, ShiftingDirection shiftingDirection) {
		return checkDuplication(reference, variantPlusStrandSymbols, duplicationStart, shiftingDirection, ReferenceSide.SUCCEEDING);
	}

	private static DnaChangeDuplicationCheck checkDuplication(SymbolSource reference, byte[] variantPlusStrandSymbols, int duplicationStart, ShiftingDirection shiftingDirection, ReferenceSide referenceSide) {
		return bestOf(
				checkDuplicationWithoutSliding(reference, duplicationStart, variantPlusStrandSymbols, shiftingDirection, referenceSide),
				checkDuplicationWithSliding(reference, duplicationStart, variantPlusStrandSymbols, shiftingDirection, referenceSide),
				shiftingDirection);
	}
	
	private static DnaChangeDuplicationCheck checkDuplicationWithoutSliding(SymbolSource reference, int duplicationStart, byte[] variantPlusStrandSymbols, ShiftingDirection shiftingDirection, ReferenceSide referenceSide) {
		int permutedVariantSymbolsLength = variantPlusStrandSymbols.length;
		int refDuplicationStart;
		int refDuplicationEnd;
		// For a 3-symbol insertion at 20, PRECEDING compares reference 17..20 and SUCCEEDING
		// compares 20..23.
		if (ReferenceSide.PRECEDING == referenceSide) {
			refDuplicationStart = duplicationStart - permutedVariantSymbolsLength;
			refDuplicationEnd = duplicationStart;
		} else {
			refDuplicationStart = duplicationStart;
			refDuplicationEnd = duplicationStart + permutedVariantSymbolsLength;
		}
		return checkMatchingSequence(reference, refDuplicationStart, refDuplicationEnd, variantPlusStrandSymbols, shiftingDirection, referenceSide);
	}

	private static DnaChangeDuplicationCheck checkDuplicationWithSliding(SymbolSource reference, int duplicationStart, byte[] variantPlusStrandSymbols, ShiftingDirection shiftingDirection, ReferenceSide referenceSide) {
		DnaChangeDuplicationCheck duplicationCheck = null;
		int permutedVariantSymbolsLength = variantPlusStrandSymbols.length;
		int repetitionLengthOfVariant = getRepetitionLengthOfSelf(variantPlusStrandSymbols);
		// Slides are bounded as for deletions: at most one less than the length and at most the
		// repeat period.
		int maxSlide = Math.min(permutedVariantSymbolsLength - 1, repetitionLengthOfVariant);
		for (int slide = 1; slide <= maxSlide; ++slide) {
			// Both slide directions are tried for every slide. Backwards, the slide bases just
			// before duplicationStart must equal the last slide symbols; the right-rotated symbols
			// are then checked one slide earlier, and the result records -slide.
			if (isValidSlideBackwards(reference, duplicationStart, variantPlusStrandSymbols, slide)) {
				byte[] permutedVariantSymbols = getVariantCycledBackwards(variantPlusStrandSymbols, slide);
				DnaChangeDuplicationCheck shiftedVariant = checkDuplicationWithoutSliding(reference, duplicationStart - slide, permutedVariantSymbols, shiftingDirection, referenceSide);
				if (shiftedVariant != null) {
					duplicationCheck = bestOf(duplicationCheck, shiftedVariant.withCycledVariant(-slide, permutedVariantSymbols), shiftingDirection);
				}
			}
			// Forwards, the slide bases from duplicationStart on must equal the first slide
			// symbols; the left-rotated symbols are then checked slide bases later, and the result
			// records +slide.
			if (isValidSlideForwards(reference, duplicationStart, variantPlusStrandSymbols, slide)) {
				byte[] permutedVariantSymbols = getVariantCycledForwards(variantPlusStrandSymbols, slide);
				DnaChangeDuplicationCheck shiftedVariant = checkDuplicationWithoutSliding(reference, duplicationStart + slide, permutedVariantSymbols, shiftingDirection, referenceSide);
				if (shiftedVariant != null) {
					duplicationCheck = bestOf(duplicationCheck, shiftedVariant.withCycledVariant(slide, permutedVariantSymbols), shiftingDirection);
				}
			}
		}
		return duplicationCheck;
	}
	
	/**
	 * A match of more than one copy is returned as it is, with no shifting tried. A single-copy
	 * match gives way to the shifted result whenever shifting finds one, because that result also
	 * has repeat count 1 and carries the 3' offset.
	 */
	private static DnaChangeDuplicationCheck checkMatchingSequence(SymbolSource reference, int refDuplicationStart, int refDuplicationEnd, byte[] variantPlusStrandSymbols, ShiftingDirection shiftingDirection, ReferenceSide referenceSide) {
		DnaChangeDuplicationCheck duplicationCheck = checkMatchingSequenceWithRepeats(reference, refDuplicationStart, refDuplicationEnd, variantPlusStrandSymbols, shiftingDirection, referenceSide);
		if (duplicationCheck == null) {
			return null;
		}
		if (duplicationCheck.getRepeatCount() != 1) {
			return duplicationCheck;
		}
		DnaChangeDuplicationCheck shiftedCheck = checkMatchingSequenceWithShifting(reference, refDuplicationStart, refDuplicationEnd, variantPlusStrandSymbols, shiftingDirection, referenceSide);
		if (shiftedCheck != null) {
			return shiftedCheck; 
		}
		return duplicationCheck;
	}

	private static DnaChangeDuplicationCheck checkMatchingSequenceWithRepeats(SymbolSource reference, int refDuplicationStart, int refDuplicationEnd, byte[] variantPlusStrandSymbols, ShiftingDirection shiftingDirection, ReferenceSide referenceSide) {
		// A window that runs off either end of the reference gives null instead of reading outside
		// it.
		if (!isWithinBounds(reference, refDuplicationStart, refDuplicationEnd)) {
			return null;
		}
		byte[] refSymbols = getRef(reference, refDuplicationStart, refDuplicationEnd);
		return checkMatchingSequenceWithRepeats(refSymbols, variantPlusStrandSymbols, referenceSide);
	}
	
	private static DnaChangeDuplicationCheck checkMatchingSequenceWithShifting(SymbolSource reference, int refDuplicationStart, int refDuplicationEnd, byte[] variantPlusStrandSymbols, ShiftingDirection shiftingDirection, ReferenceSide referenceSide) {
		// Shifting runs only on the side paired with the direction, FORWARD with SUCCEEDING and
		// BACKWARD with PRECEDING; the other side returns null.
		if (!shiftingDirection.isCheckGivenReferenceSide(referenceSide)) {
			return null;
		}
		int repetitionLengthOfVariant = getRepetitionLengthOfSelf(variantPlusStrandSymbols);
		// Each step is one repeat period in the chosen direction. Example: going FORWARD with AG
		// inserted at 10, and AG at 10..12, AG at 12..14, TT at 14..16, offset 2 matches and 4
		// fails, so the recorded shift is 2.
		int stepSize = (ShiftingDirection.FORWARD == shiftingDirection ? +1 : -1) * repetitionLengthOfVariant;
		int shift = stepSize;
		boolean wasMatching = false;
		while (isMatchingWithShifting(reference, refDuplicationStart, refDuplicationEnd, variantPlusStrandSymbols, shift)) {
			wasMatching = true;
			shift += stepSize;
		}
		if (wasMatching) {
			int deltaShiftedStart = shift - stepSize;
			int variantLength = variantPlusStrandSymbols.length;
			// For PRECEDING the start offset points back over the whole inserted length; for
			// SUCCEEDING it stays at the insertion point.
			return DnaChangeDuplicationCheck.forShiftedStart(deltaShiftedStart, (ReferenceSide.PRECEDING == referenceSide ? -variantLength : 0));
		} else {
			return null;
		}
	}
	
	
	/**
	 * Tries each divisor of the length as a copy count, smallest first, and returns the first that
	 * matches, so a single whole-window copy beats finer units. An empty variant runs no
	 * iterations and yields null.
	 */
	static DnaChangeDuplicationCheck checkMatchingSequenceWithRepeats(byte[] refSymbols, byte[] variantPlusStrandSymbols, ReferenceSide referenceSide) {
		int variantSymbolsLength = variantPlusStrandSymbols.length;
		for (int repeat = 1; repeat <= variantSymbolsLength; ++repeat) {
			if (variantSymbolsLength % repeat != 0) {
				continue;
			}
			if (isMatchingWithRepeats(refSymbols, variantPlusStrandSymbols, referenceSide, repeat)) {
				// For PRECEDING the start moves back by one unit. Example: CACA before a window
				// ending in CA fails as one copy, but matches as 2 copies of CA, giving repeat 2
				// and offset -2.
				int deltaPointToStartOfReference = (ReferenceSide.PRECEDING == referenceSide ? -variantSymbolsLength / repeat : 0);
				return DnaChangeDuplicationCheck.forRepeats(repeat, deltaPointToStartOfReference);
			}
		}
		return null;
	}

	/**
	 * The unit is the repeatLength reference symbols touching the insertion point: the window's
	 * last ones for PRECEDING and its first ones for SUCCEEDING. Every variant symbol must equal
	 * the unit symbol at the same position modulo repeatLength.
	 */
	private static boolean isMatchingWithRepeats(byte[] refSymbols, byte[] variantPlusStrandSymbols, ReferenceSide referenceSide, int repeat) {
		int variantSymbolsLength = variantPlusStrandSymbols.length;
		int repeatLength = variantSymbolsLength / repeat;
		int referenceSymbolsOffset = (ReferenceSide.PRECEDING == referenceSide ? refSymbols.length - repeatLength : 0);
		for (int variantSymbolNdx = 0; variantSymbolNdx < variantSymbolsLength; ++variantSymbolNdx) {
			int refSymbolNdx = referenceSymbolsOffset + (variantSymbolNdx % repeatLength);
			if (!isSymbolMatch(variantPlusStrandSymbols[variantSymbolNdx], refSymbols[refSymbolNdx])) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Null results are dropped; when both are present, isBetterThan decides.
	 */
	private static DnaChangeDuplicationCheck bestOf(DnaChangeDuplicationCheck checkA, DnaChangeDuplicationCheck checkB, ShiftingDirection shiftingDirection) {
		if (checkA == null || checkB == null) {
			if (checkA != null) {
				return checkA;
			}
			if (checkB != null) {
				return checkB;
			}
			return null;
		}
		if (isBetterThan(checkA, checkB, shiftingDirection)) {
			return checkA;
		} else {
			return checkB;
		}
	}
	
	/**
	 * Fewer copies always win. With equal counts, BACKWARD prefers the smaller relative start and
	 * FORWARD the larger, so the chosen result lies farthest in the shifting direction. Equal
	 * starts go to checkA because both comparisons include equality.
	 */
	private static boolean isBetterThan(DnaChangeDuplicationCheck checkA, DnaChangeDuplicationCheck checkB, ShiftingDirection shiftingDirection) {
		int countA = checkA.getRepeatCount();
		int countB = checkB.getRepeatCount();
		if (countA < countB) {
			return true;
		}
		if (countA > countB) {
			return false;
		}
		// equal counts 
		int shiftingA = checkA.getRelativeShiftedStartOfReference();
		int shiftingB = checkB.getRelativeShiftedStartOfReference();
		if (ShiftingDirection.BACKWARD == shiftingDirection) {
			return shiftingA <= shiftingB;
		} else {
			return shiftingA >= shiftingB;
		}
	}
	
}
