/*
 * Holds how far a deletion was moved: one amount by a 3' rule and one by sliding, plus an optional
 * cycled reference sequence. Instances are immutable. shifted and noShift create the starting
 * values, and withCycledVariant keeps the 3' amount while replacing the sliding amount and the
 * sequence. getRelativeShiftedStartOfReference adds the two amounts together.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

@SuppressWarnings("ConstantConditions")
class DnaChangeDeletionShift {

    /**
     * toString omits any part that still equals its default.
     */
    private static final int DEFAULT_SHIFTED = 0;
    /**
     * Null means no cycled variant. toString checks it by reference.
     */
    private static final byte[] DEFAULT_CYCLED_REF_VARIANT = null;

    private final int deltaShiftedThreePrimeRule;
    private final int deltaShiftedSlided;
    private final byte[] cycledRefVariant;

    public DnaChangeDeletionShift(int deltaShiftedThreePrimeRule, int deltaShiftedSlided, byte[] cycledRefVariant) {
        this.deltaShiftedThreePrimeRule = deltaShiftedThreePrimeRule;
        this.deltaShiftedSlided = deltaShiftedSlided;
        this.cycledRefVariant = cycledRefVariant;
    }

    public int getDeltaShiftedThreePrimeRule() {
        return deltaShiftedThreePrimeRule;
    }

    public int getDeltaShiftedSlided() {
        return deltaShiftedSlided;
    }

    /**
     * Sum of both amounts, for example 2 by the 3' rule and 3 by sliding gives 5.
     */
    public int getRelativeShiftedStartOfReference() {
        return deltaShiftedThreePrimeRule + deltaShiftedSlided;
    }

    public byte[] getCycledRefVariant() {
        return cycledRefVariant;
    }

// methods from Object

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("delshift");
        if (deltaShiftedThreePrimeRule != DEFAULT_SHIFTED) {
            stringBuilder.append(" (").append(deltaShiftedThreePrimeRule).append(" by 3' rule)");
        }
        if (deltaShiftedSlided != DEFAULT_SHIFTED) {
            stringBuilder.append(" (").append(deltaShiftedSlided).append(" by sliding)");
        }
        if (cycledRefVariant != DEFAULT_CYCLED_REF_VARIANT) {
            stringBuilder.append(" (cycled variant ")
                    .append(AlphabetTools.convertToString(cycledRefVariant, AlphabetTools.getDnaAlphabet()))
                    .append(')');
        }
        return stringBuilder.toString();
    }

// factory methods

    DnaChangeDeletionShift withCycledVariant(int deltaShiftedSlided, byte[] cycledRefVariant) {
        // Returns a new instance and leaves this one unchanged.
        return new DnaChangeDeletionShift(deltaShiftedThreePrimeRule, deltaShiftedSlided, cycledRefVariant);
    }

    /**
     * Sliding amount 0 and no cycled variant.
     */
    public static DnaChangeDeletionShift shifted(int deltaShiftedThreePrimeRule) {
        return new DnaChangeDeletionShift(deltaShiftedThreePrimeRule, DEFAULT_SHIFTED, DEFAULT_CYCLED_REF_VARIANT);
    }

    public static DnaChangeDeletionShift noShift() {
        return new DnaChangeDeletionShift(DEFAULT_SHIFTED, DEFAULT_SHIFTED, DEFAULT_CYCLED_REF_VARIANT);
    }
}
