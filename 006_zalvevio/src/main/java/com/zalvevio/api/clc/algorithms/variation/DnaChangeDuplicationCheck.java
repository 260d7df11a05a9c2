package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

/**
 * Check for duplication result.
 *<p>
 * Immutable.
 */
class DnaChangeDuplicationCheck {

    /**
     * The DEFAULT_* values fill the parts a check does not use, and toString leaves out any field
     * that still holds them.
     */
    private static final int DEFAULT_REPEAT_COUNT = 1;

    private static final int DEFAULT_RELATIVE_SHIFTED_START = 0;

    private static final int DEFAULT_SHIFTED_SLIDED = 0;

    private static final byte[] DEFAULT_CYCLED_VARIANT = null;

    /**
     * How many times the repeated unit occurs in the variant.
     * A repeatCount of 0 or less is an illegal state.
     */
    private final int repeatCount;

    /**
     * Delta position from variant change point to start of reference (if any reference used).
     * A negative value means that the reference used is preceding.
     * Zero means that the reference used is succeeding.
     */
    private final int deltaPointToStartOfReference;

    /**
     * Delta position of start of reference with respect to variant change point due to shifting due to 3' rule
     * (zero if no shifting).
     */
    private final int deltaShiftedThreePrimeRule;

    /**
     * Delta position of start of reference with respect to variant change point due to shifting due to
     * sliding (zero if no shifting).
     */
    private final int deltaShiftedSlided;

    /**
     * Cycled variant (only set when sliding).
     */
    private final byte[] cycledVariant;

    /**
     * Instantiate.
     */
    public DnaChangeDuplicationCheck(int repeatCount,
                                     int deltaPointToStartOfReference,
                                     int deltaShiftedThreePrimeRule, int deltaShiftedSlided,
                                     byte[] cycledVariant) {
        // The constructor checks nothing. Only forRepeats and forShiftedStart reject a repeat
        // count below 1 or a zero 3' shift.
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
     * Convenience method for getting shifted positions as a single delta.
     */
    public int getRelativeShiftedStartOfReference() {
        // Example: a preceding reference for a 3-symbol variant gives -3. Shifted 6 by the 3' rule
        // and slid back 1, the result is -3 + 6 - 1 = 2.
        return deltaPointToStartOfReference + deltaShiftedThreePrimeRule + deltaShiftedSlided;
    }

    /**
     * Returns a new duplication check equal to "this" but using a different cycled variant, only meaningful when
     * sliding.
     *
     * @param slideBy the slide position this is for
     * @param cycledVariant the cycled variant
     * @return the new check
     */
    DnaChangeDuplicationCheck withCycledVariant(int slideBy, byte[] cycledVariant) {
        // slideBy replaces any earlier slide amount rather than adding to it. All other fields are
        // carried over unchanged.
        return new DnaChangeDuplicationCheck(repeatCount, deltaPointToStartOfReference,
                                             deltaShiftedThreePrimeRule, slideBy,
                                             cycledVariant);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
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
        // Compared by reference, so any non-null cycled variant is printed.
        if (cycledVariant != DEFAULT_CYCLED_VARIANT) {
            sb.append(" (cycled variant ");
            final String cycledVariantString = AlphabetTools.convertToString(cycledVariant, AlphabetTools.getDnaAlphabet());
            sb.append(cycledVariantString);
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Convenience factory method for check based on repeats.
     *
     * @return the check
     */
    public static DnaChangeDuplicationCheck forRepeats(int repeatCount, int deltaPointToStartOfReference) {
        checkRepeatCount(repeatCount);
        return new DnaChangeDuplicationCheck(repeatCount, deltaPointToStartOfReference,
                                             DEFAULT_RELATIVE_SHIFTED_START, DEFAULT_SHIFTED_SLIDED,
                                             DEFAULT_CYCLED_VARIANT);
    }

    /**
     * Convenience factory method for check based on shifting by 3' rule.
     *
     * @return the check
     */
    public static DnaChangeDuplicationCheck forShiftedStart(int deltaShiftedThreePrimeRule, int deltaPointToStartOfReference) {
        checkDeltaShiftingThreePrimeRule(deltaShiftedThreePrimeRule);
        // A check built from shifting always has repeat count 1, no slide and no cycled variant.
        return new DnaChangeDuplicationCheck(DEFAULT_REPEAT_COUNT, deltaPointToStartOfReference,
                                             deltaShiftedThreePrimeRule, DEFAULT_SHIFTED_SLIDED,
                                             DEFAULT_CYCLED_VARIANT);
    }

    private static void checkRepeatCount(int repeatCount) throws IllegalArgumentException {
        if (repeatCount <= 0) {
            throw new IllegalArgumentException("Illegal repeat count " + repeatCount);
        }
    }

    /**
     * A zero shift could not be told apart from no shifting.
     */
    private static void checkDeltaShiftingThreePrimeRule(int relativeShiftedStart) {
        if (relativeShiftedStart == 0) {
            throw new IllegalArgumentException("Illegal shifting " + relativeShiftedStart);
        }
    }
}
