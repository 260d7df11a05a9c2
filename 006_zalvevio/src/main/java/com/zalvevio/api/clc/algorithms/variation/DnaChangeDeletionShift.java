/*
 * Records how far a deletion was moved by a 3' rule and by sliding, and optionally a cycled
 * reference sequence. Factories build the unshifted and 3'-shifted cases, and withCycledVariant
 * derives a copy that adds sliding. toString summarizes only the parts that differ from the
 * defaults.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

/**
 * Immutable data object with additional information about how a deletion was shifted
 */
class DnaChangeDeletionShift {

    private static final int DEFAULT_SHIFTED = 0;
    /**
     * null means no cycled variant. toString checks for it by reference.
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
     * Total shift from the original start. For example, 2 by the 3' rule plus 3 by sliding gives
     * 5.
     */
    public int getRelativeShiftedStartOfReference() {
        return deltaShiftedThreePrimeRule + deltaShiftedSlided;
    }

    public byte[] getCycledRefVariant() {
        return cycledRefVariant;
    }

    /**
     * Output examples: noShift() gives "delshift", and shifted(2) gives "delshift (2 by 3' rule)".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("delshift");

        if (deltaShiftedThreePrimeRule != DEFAULT_SHIFTED) {
            sb.append(" (").append(deltaShiftedThreePrimeRule).append(" by 3' rule)");
        }
        if (deltaShiftedSlided != DEFAULT_SHIFTED) {
            sb.append(" (").append(deltaShiftedSlided).append(" by sliding)");
        }
        if (cycledRefVariant != DEFAULT_CYCLED_REF_VARIANT) {
            sb.append(" (cycled variant ");
            String cycledVariantString = AlphabetTools.convertToString(cycledRefVariant, AlphabetTools.getDnaAlphabet());
            sb.append(cycledVariantString);
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Keeps the 3' rule delta and replaces both the sliding delta and the cycled sequence.
     */
    DnaChangeDeletionShift withCycledVariant(int newSlideBy, byte[] newCycledRefVariant) {
        return new DnaChangeDeletionShift(deltaShiftedThreePrimeRule, newSlideBy, newCycledRefVariant);
    }

    static public DnaChangeDeletionShift shifted(int deltaShiftedThreePrimeRule) {
        return new DnaChangeDeletionShift(deltaShiftedThreePrimeRule, DEFAULT_SHIFTED, DEFAULT_CYCLED_REF_VARIANT);
    }

    static public DnaChangeDeletionShift noShift() {
        return new DnaChangeDeletionShift(DEFAULT_SHIFTED, DEFAULT_SHIFTED, DEFAULT_CYCLED_REF_VARIANT);
    }
}
