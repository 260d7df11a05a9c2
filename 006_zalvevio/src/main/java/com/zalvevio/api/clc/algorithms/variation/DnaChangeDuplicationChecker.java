/*
 * Decides whether a variant's bases repeat reference bases next to the change point, and how to
 * describe that. The variant is put in plus-strand order and compared with a window just before
 * start and one just after. Each window is tried both as given and after sliding by up to
 * slideUpTo positions with a cycled variant. A match is first measured as copies of a repeat unit;
 * a single copy may instead be described as a shift in the strand's direction. bestOf merges
 * candidates pairwise, favouring fewer repeats and then the offset farthest along the direction.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

/**
 * Helper class for duplication check-related methods.
 */
class DnaChangeDuplicationChecker extends DnaChangeHelperBase {

    /**
     * Check for duplications.
     *
     * @param seq                     Reference sequence to check in
     * @param trimmedVariant          Variant after trimmed for common prefixes and suffixes
     * @param start                   Change start (after trimming)
     * @param minusStrand             true if variant should be considered on minus strand, false if on plus strand
     *
     */
    public static DnaChangeDuplicationCheck checkDuplication(SymbolSource seq,
                                                             byte[] trimmedVariant, int start,
                                                             boolean minusStrand) {
        // Strand conversion happens once here so every later comparison with seq uses plus-strand
        // order; the direction from the same flag decides tie-breaking, whether shifting is tried
        // and which way it steps.
        final byte[] variant = getPlusStrandVariant(trimmedVariant, minusStrand);
        final ShiftingDirection shiftingDirection = ShiftingDirection.byMinusStrand(minusStrand);
        final DnaChangeDuplicationCheck byPreceding = checkDuplicationOfPreceding(seq, variant, start,
                                                                                  shiftingDirection);
        final DnaChangeDuplicationCheck bySucceeding = checkDuplicationOfSucceeding(seq, variant, start,
                                                                                    shiftingDirection);
        // Both sides are always examined; null from one side leaves the other's result, and null
        // from both means no duplication was found.
        return bestOf(byPreceding, bySucceeding, shiftingDirection);
    }

    private static DnaChangeDuplicationCheck checkDuplicationOfPreceding(SymbolSource seq, byte[] variant,
                                                                         int start,
                                                                         ShiftingDirection shiftingDirection) {
        return checkDuplication(seq, variant, start, shiftingDirection, ReferenceSide.PRECEDING);
    }

    private static DnaChangeDuplicationCheck checkDuplicationOfSucceeding(SymbolSource seq, byte[] variant,
                                                                          int start,
                                                                          ShiftingDirection shiftingDirection) {
        return checkDuplication(seq, variant, start, shiftingDirection, ReferenceSide.SUCCEEDING);
    }

    private static DnaChangeDuplicationCheck checkDuplication(SymbolSource seq, byte[] variant,
                                                              int start,
                                                              ShiftingDirection shiftingDirection, ReferenceSide referenceSide) {
        final DnaChangeDuplicationCheck withoutSliding
                = checkDuplicationWithoutSliding(seq, start, variant, shiftingDirection, referenceSide);
        final DnaChangeDuplicationCheck withSliding
                = checkDuplicationWithSliding(seq, start, variant, shiftingDirection, referenceSide);
        return bestOf(withoutSliding, withSliding, shiftingDirection);
    }

    private static DnaChangeDuplicationCheck checkDuplicationWithoutSliding(SymbolSource seq, int start,
                                                                            byte[] variant, ShiftingDirection shiftingDirection,
                                                                            ReferenceSide referenceSide) {
        final int variantLength = variant.length;
        int seqStart;
        int seqEnd;
        // Each window has exactly the variant's length: with start 10 and a three-base variant the
        // preceding window is 7 to 10 and the succeeding window 10 to 13.
        if (ReferenceSide.PRECEDING == referenceSide) {
            seqStart = start - variantLength;
            seqEnd = start;
        } else {
            seqStart = start;
            seqEnd = start + variantLength;
        }
        return checkMatchingSequence(seq, seqStart, seqEnd, variant, shiftingDirection, referenceSide);
    }

    private static DnaChangeDuplicationCheck checkDuplicationWithSliding(SymbolSource seq, int start, byte[] variant,
                                                                         ShiftingDirection shiftingDirection, ReferenceSide referenceSide) {
        DnaChangeDuplicationCheck bestSoFar = null;
        final int variantLength = variant.length;
        final int repetitionLength = getRepetitionLengthOfSelf(variant);
        // Unlike the deletion case, both slide directions are tried for every amount, and each
        // slid window is checked without further sliding; a one-base variant gets slideUpTo 0 and
        // this returns null.
        final int slideUpTo = Math.min(variantLength - 1, repetitionLength);
        for (int slideBy = 1; slideBy <= slideUpTo; slideBy++) {

            // Validity is checked with the unslid start and variant, while the window is then
            // taken at start minus slideBy with the cycled bases.
            if (isValidSlideBackwards(seq, start, variant, slideBy)) {
                final byte[] cycledVariant = getVariantCycledBackwards(variant, slideBy);
                final int slidedStart = start - slideBy;
                final DnaChangeDuplicationCheck checkOfSlided
                    = checkDuplicationWithoutSliding(seq, slidedStart, cycledVariant, shiftingDirection, referenceSide);
                if (checkOfSlided != null) {
                    final DnaChangeDuplicationCheck withSliding
                        = checkOfSlided.withCycledVariant(-slideBy, cycledVariant);
                    bestSoFar = bestOf(bestSoFar, withSliding, shiftingDirection);
                }
            }

            if (isValidSlideForwards(seq, start, variant, slideBy)) {
                final byte[] cycledVariant = getVariantCycledForwards(variant, slideBy);
                final int slidedStart = start + slideBy;
                final DnaChangeDuplicationCheck checkOfSlided
                    = checkDuplicationWithoutSliding(seq, slidedStart, cycledVariant, shiftingDirection, referenceSide);
                if (checkOfSlided != null) {
                    final DnaChangeDuplicationCheck withSliding
                        = checkOfSlided.withCycledVariant(slideBy, cycledVariant);
                    bestSoFar = bestOf(bestSoFar, withSliding, shiftingDirection);
                }
            }
        }
        return bestSoFar;
    }

    private static DnaChangeDuplicationCheck checkMatchingSequence(SymbolSource seq,
                                                                   int seqStart, int seqEnd, byte[] variant,
                                                                   ShiftingDirection shiftingDirection,
                                                                   ReferenceSide referenceSide) {
        final DnaChangeDuplicationCheck withRepeats = checkMatchingSequenceWithRepeats(seq, seqStart, seqEnd, variant,
                                                                                       shiftingDirection, referenceSide);
        // Null means the window fell outside seq or no repeat count matched; shifting is then not
        // tried.
        if (null == withRepeats) {
            return null;
        }
        final int repeatCount = withRepeats.getRepeatCount();
        // A count above 1 means the variant is several copies of a shorter unit and is reported as
        // is; count 1 is a one-copy match that a 3' shift may replace.
        if (repeatCount != 1) {
            // if any actual repeats found, return that
            return withRepeats;
        }
        // no repeats, try shifting instead
        final DnaChangeDuplicationCheck withShifting = checkMatchingSequenceWithShifting(seq, seqStart, seqEnd, variant,
                                                                                         shiftingDirection, referenceSide);
        if (withShifting != null) {
            // if shifting, return that
            return withShifting;
        }
        // Without a shift the one-copy match is still returned, with its shift fields at zero.
        return withRepeats;
    }

    private static DnaChangeDuplicationCheck checkMatchingSequenceWithRepeats(SymbolSource seq,
                                                                              int seqStart, int seqEnd, byte[] variant,
                                                                              ShiftingDirection shiftingDirection,
                                                                              ReferenceSide referenceSide) {
        if (!isWithinBounds(seq, seqStart, seqEnd)) {
            return null;
        }
        final byte[] ref = getRef(seq, seqStart, seqEnd);
        return checkMatchingSequenceWithRepeats(ref, variant, referenceSide);
    }

    private static DnaChangeDuplicationCheck checkMatchingSequenceWithShifting(SymbolSource seq,
                                                                               int seqStart, int seqEnd, byte[] variant,
                                                                               ShiftingDirection shiftingDirection,
                                                                               ReferenceSide referenceSide) {
        // Shifting is attempted only for the reference side that isCheckGivenReferenceSide accepts
        // for this direction; otherwise the one-copy match stands.
        if (!shiftingDirection.isCheckGivenReferenceSide(referenceSide)) {
            return null;
        }
        final int repetitionLength = getRepetitionLengthOfSelf(variant);
        // The step is the variant's self-repetition length, signed by direction; a length of 2
        // going backward tries -2, -4 and so on.
        final int deltaStart = ShiftingDirection.FORWARD == shiftingDirection ? repetitionLength : -repetitionLength;
        int curRelativeShiftedStart = deltaStart;
        boolean anyShifts = false;
        while (isMatchingWithShifting(seq, seqStart, seqEnd, variant, curRelativeShiftedStart)) {
            curRelativeShiftedStart += deltaStart;
            anyShifts = true;
        }
        if (anyShifts) {
            // The loop exits one step past the last matching offset, so one step is taken back;
            // anyShifts ensures at least one whole step was matched, keeping the value away from
            // the zero that forShiftedStart rejects.
            final int deltaShiftedThreePrimeRule = curRelativeShiftedStart - deltaStart;
            final int variantLength = variant.length;
            // The preceding window starts variantLength before the change point, so a four-base
            // variant gives -4; the succeeding window starts at it, giving 0.
            final int deltaPointToStartOfReference = ReferenceSide.PRECEDING == referenceSide ? -variantLength : 0;
            return DnaChangeDuplicationCheck.forShiftedStart(deltaShiftedThreePrimeRule, deltaPointToStartOfReference);
        }
        return null;

    }

    /**
     * Tries only repeat counts that divide the variant length, in increasing order, and returns
     * the first match, so count 1, a full copy, is preferred. For a four-base variant counts 1, 2
     * and 4 are tried and 3 is skipped; a match at count 2 on the preceding side gives
     * deltaPointToStartOfReference -2, the unit length. An empty variant tries nothing and gives
     * null.
     */
    static DnaChangeDuplicationCheck checkMatchingSequenceWithRepeats(byte[] ref, byte[] variant,
                                                                      ReferenceSide referenceSide) {
        final int variantLength = variant.length;
        for (int tryRepeatCount = 1; tryRepeatCount <= variantLength; tryRepeatCount++) {
            if (variantLength % tryRepeatCount != 0) {
                continue;
            }
            if (isMatchingWithRepeats(ref, variant, referenceSide, tryRepeatCount)) {
                final int deltaPointToStartOfReference
                    = ReferenceSide.PRECEDING == referenceSide ? -variantLength / tryRepeatCount : 0;
                return DnaChangeDuplicationCheck.forRepeats(tryRepeatCount, deltaPointToStartOfReference);
            }
        }
        return null;
    }

    /**
     * Compares every variant base with a unit of repeatLength bases taken from the end of ref for
     * the preceding side or from its start otherwise, wrapping through the modulo. For six bases
     * and count 3 the unit is 2 long and variant indexes 0 to 5 map to unit positions 0,1,0,1,0,1.
     */
    private static boolean isMatchingWithRepeats(byte[] ref, byte[] variant, ReferenceSide referenceSide,
                                                   int tryRepeatCount) {
        final int variantLength = variant.length;
        final int repeatLength = variantLength / tryRepeatCount;
        final int startInRef = ReferenceSide.PRECEDING == referenceSide ? ref.length - repeatLength : 0;
        for (int varIndex = 0; varIndex < variantLength; varIndex++) {
            final byte varSymbol = variant[varIndex];
            final int refIndex = (varIndex % repeatLength) + startInRef;
            final byte refSymbol = ref[refIndex];
            // Bases are compared through isSymbolMatch rather than plain byte equality.
            if (!isSymbolMatch(varSymbol, refSymbol)) {
                return false;
            }
        }
        return true;
    }

    private static DnaChangeDuplicationCheck bestOf(DnaChangeDuplicationCheck lhs, DnaChangeDuplicationCheck rhs,
                                                    ShiftingDirection shiftingDirection) {
        // A null argument means no candidate and the other is returned; with both present
        // isBetterThan decides, and since it returns true on a full tie the left argument wins
        // ties.
        if (null == lhs || null == rhs) {
            if (null != lhs) {
                return lhs;
            } else if (null != rhs) {
                return rhs;
            } else {
                return null;
            }
        } else {
            if (isBetterThan(lhs, rhs, shiftingDirection)) {
                return lhs;
            } else {
                return rhs;
            }
        }
    }

    /**
     * Fewer repeats win first. At equal counts the summed relative start decides by direction:
     * backward prefers the lower value, for example -5 over -2, forward prefers the higher one,
     * and equal values favour lhs.
     */
    private static boolean isBetterThan(DnaChangeDuplicationCheck lhs, DnaChangeDuplicationCheck rhs,
                                        ShiftingDirection shiftingDirection) {
        final int lhsRepeatCount = lhs.getRepeatCount();
        final int rhsRepeatCount = rhs.getRepeatCount();
        if (lhsRepeatCount < rhsRepeatCount) {
            return true;
        } else if (lhsRepeatCount > rhsRepeatCount) {
            return false;
        } else {
            final int lhsShiftedStartOfReference = lhs.getRelativeShiftedStartOfReference();
            final int rhsShiftedStartOfReference = rhs.getRelativeShiftedStartOfReference();
            if (ShiftingDirection.BACKWARD == shiftingDirection) {
                return lhsShiftedStartOfReference <= rhsShiftedStartOfReference;
            } else {
                return lhsShiftedStartOfReference >= rhsShiftedStartOfReference;
            }
        }
    }

    /**
     * PRECEDING picks the window ending at the change start and matches its repeat unit against
     * that window's end; SUCCEEDING picks the window beginning at the start and matches against
     * its beginning.
     */
    enum ReferenceSide {PRECEDING, SUCCEEDING}

}
