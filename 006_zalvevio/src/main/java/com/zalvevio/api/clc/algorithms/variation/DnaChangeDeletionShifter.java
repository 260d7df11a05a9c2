/*
 * Works out how far a deletion can be moved along the reference sequence while still matching it.
 * The strand flag puts the deleted bases in plus-strand order and picks one direction. In that
 * direction two candidates are computed: a plain shift in steps of the variant's self-repetition
 * length, and the best shift after first sliding the deletion with a cycled variant. The candidate
 * with the larger magnitude of relative shifted start is returned. All methods are static and
 * share no state between calls.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

/**
 * Helper class for shifting deletions.
 */
class DnaChangeDeletionShifter extends DnaChangeHelperBase {

    /**
     * The incoming bytes may be reversed for the minus strand, so they are put in plus-strand
     * order before any comparison with seq; the same flag, via ShiftingDirection.byMinusStrand,
     * picks which way the deletion moves.
     */
    public static DnaChangeDeletionShift shiftDeletion(SymbolSource seq, byte[] refVariantReversedIfMinus,
                                                       int start, int end, boolean minusStrand) {
        final byte[] refVariant = getPlusStrandVariant(refVariantReversedIfMinus, minusStrand);
        final ShiftingDirection shiftingDirection = ShiftingDirection.byMinusStrand(minusStrand);
        if (ShiftingDirection.BACKWARD == shiftingDirection) {
            return shiftBackwards(seq, refVariant, start, end);
        } else {
            return shiftForwards(seq, refVariant, start, end);
        }
    }

    private static DnaChangeDeletionShift shiftBackwards(SymbolSource seq, byte[] refVariant,
                                                         int start, int end) {
        final DnaChangeDeletionShift withoutSliding = shiftBackwardsWithoutSliding(seq, refVariant, start, end);
        final DnaChangeDeletionShift withSliding = shiftBackwardsWithSliding(seq, refVariant, start, end);
        // bestOf keeps its left argument on equal magnitudes, so ties go to the unslid shift; when
        // sliding found nothing it yields null and the unslid shift is returned.
        return bestOf(withoutSliding, withSliding);
    }

    private static DnaChangeDeletionShift shiftForwards(SymbolSource seq, byte[] refVariant,
                                                        int start, int end) {
        final DnaChangeDeletionShift withoutSliding = shiftForwardsWithoutSliding(seq, refVariant, start, end);
        final DnaChangeDeletionShift withSliding = shiftForwardsWithSliding(seq, refVariant, start, end);
        return bestOf(withoutSliding, withSliding);
    }

    private static DnaChangeDeletionShift shiftBackwardsWithoutSliding(SymbolSource seq, byte[] refVariant,
                                                                       int start, int end) {
        // Negating the repetition length makes doShift step toward lower positions; for a
        // repetition length of 2 the tried offsets are -2, -4, -6 and so on.
        final int deltaStart = -getRepetitionLengthOfSelf(refVariant);
        return doShift(seq, refVariant, start, end, deltaStart);
    }

    private static DnaChangeDeletionShift shiftForwardsWithoutSliding(SymbolSource seq, byte[] refVariant,
                                                                      int start, int end) {
        final int deltaStart = getRepetitionLengthOfSelf(refVariant);
        return doShift(seq, refVariant, start, end, deltaStart);
    }

    private static DnaChangeDeletionShift shiftBackwardsWithSliding(SymbolSource seq, byte[] refVariant,
                                                                    int start, int end) {
        DnaChangeDeletionShift bestSoFar = null;
        final int variantLength = refVariant.length;
        final int repetitionLength = getRepetitionLengthOfSelf(refVariant);
        // A one-base variant gets slideUpTo 0, so the loop never runs, null is returned and the
        // caller falls back to the unslid shift.
        final int slideUpTo = Math.min(variantLength - 1, repetitionLength);
        int refPosition = start;
        for (int slideBy = 1; slideBy <= slideUpTo; slideBy++) {

            if (isValidSlideBackwards(seq, refPosition, refVariant, slideBy)) {

                final byte[] cycledRefVariant = getVariantCycledBackwards(refVariant, slideBy);
                // Both ends move by the same amount, so the slid deletion keeps its length; start
                // 20, end 23 and slideBy 2 give 18 to 21, which is then shifted with the cycled
                // bases but not slid again.
                final int slidedStart = start - slideBy;
                final int slidedEnd = end - slideBy;

                final DnaChangeDeletionShift checkOfSlided
                    = shiftBackwardsWithoutSliding(seq, cycledRefVariant, slidedStart, slidedEnd);
                if (checkOfSlided != null) {
                    final DnaChangeDeletionShift withSliding
                        = checkOfSlided.withCycledVariant(-slideBy, cycledRefVariant);
                    bestSoFar = bestOf(bestSoFar, withSliding);
                }
            }
        }
        return bestSoFar;
    }

    private static DnaChangeDeletionShift shiftForwardsWithSliding(SymbolSource seq, byte[] refVariant,
                                                                   int start, int end) {
        DnaChangeDeletionShift bestSoFar = null;
        final int variantLength = refVariant.length;
        final int repetitionLength = getRepetitionLengthOfSelf(refVariant);
        final int slideUpTo = Math.min(variantLength - 1, repetitionLength);
        // Forward slides are validated from end, where backward slides use start.
        int refPosition = end;
        for (int slideBy = 1; slideBy <= slideUpTo; slideBy++) {

            if (isValidSlideForwards(seq, refPosition, refVariant, slideBy)) {
                final byte[] cycledRefVariant = getVariantCycledForwards(refVariant, slideBy);
                final int slidedStart = start + slideBy;
                final int slidedEnd = end + slideBy;
                final DnaChangeDeletionShift checkOfSlided
                    = shiftForwardsWithoutSliding(seq, cycledRefVariant, slidedStart, slidedEnd);
                if (checkOfSlided != null) {
                    final DnaChangeDeletionShift withSliding
                            = checkOfSlided.withCycledVariant(slideBy, cycledRefVariant);
                    bestSoFar = bestOf(bestSoFar, withSliding);
                }
            }
        }
        return bestSoFar;
    }

    /**
     * Keeps adding deltaStart while the deletion still matches at the new offset, so the loop
     * stops one step past the last match and that step is taken back. With deltaStart -2 matching
     * at -2 and -4 but not -6, the loop exits at -6 and shifted(-4) is returned; with no match at
     * all the result is noShift.
     */
    private static DnaChangeDeletionShift doShift(SymbolSource seq, byte[] refVariant, int start, int end, int deltaStart) {
        int curRelativeShiftedStart = deltaStart;
        boolean anyShifts = false;
        while (isMatchingWithShifting(seq, start, end, refVariant, curRelativeShiftedStart)) {
            curRelativeShiftedStart += deltaStart;
            anyShifts = true;
        }
        if (anyShifts) {
            final int relativeShiftedStart = curRelativeShiftedStart - deltaStart;
            return DnaChangeDeletionShift.shifted(relativeShiftedStart);
        }
        return DnaChangeDeletionShift.noShift();
    }

    /**
     * A null argument means no candidate and the other is returned; otherwise the shift farther
     * from the original position in either direction wins, and on equal magnitudes, such as -3
     * against 3, the left argument is kept.
     */
    private static DnaChangeDeletionShift bestOf(DnaChangeDeletionShift lhs, DnaChangeDeletionShift rhs) {
        if (null == lhs || null == rhs) {
            if (null != lhs) {
                return lhs;
            } else if (null != rhs) {
                return rhs;
            } else {
                return null;
            }
        } else {
            final int lhsShiftedBy = Math.abs(lhs.getRelativeShiftedStartOfReference());
            final int rhsShiftedBy = Math.abs(rhs.getRelativeShiftedStartOfReference());
            if (lhsShiftedBy >= rhsShiftedBy) {
                return lhs;
            } else {
                return rhs;
            }
        }
    }

}
