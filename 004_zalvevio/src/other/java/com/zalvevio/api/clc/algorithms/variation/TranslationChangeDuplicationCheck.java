/*
 * Immutable result of a duplication check. It holds a repeat count, an offset from the point to
 * the reference start, and a further shift from the 3' rule. The three factory methods fill the
 * parts they do not take with defaults, and toString names only the parts that differ from those
 * defaults.
 */
package com.zalvevio.api.clc.algorithms.variation;

class TranslationChangeDuplicationCheck {

    private static final int DEFAULT_REPEAT_COUNT = 1;
    private static final int DEFAULT_RELATIVE_SHIFTED_START = 0;

    private final int repeatCount;
    private final int deltaAaPointToStartOfReference;
    private final int deltaAaShiftedThreePrimeRule;

    public TranslationChangeDuplicationCheck(int repeatCount, int deltaAaPointToStartOfReference, int deltaAaShiftedThreePrimeRule) {
        this.repeatCount = repeatCount;
        this.deltaAaPointToStartOfReference = deltaAaPointToStartOfReference;
        this.deltaAaShiftedThreePrimeRule = deltaAaShiftedThreePrimeRule;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public int getDeltaAaPointToStartOfReference() {
        return deltaAaPointToStartOfReference;
    }

    public int getDeltaAaShiftedThreePrimeRule() {
        return deltaAaShiftedThreePrimeRule;
    }

    /**
     * Total offset from both shifts; for example, deltas of -2 and 3 give 1.
     */
    public int getRelativeShiftedAaStartOfReference() {
        return deltaAaPointToStartOfReference + deltaAaShiftedThreePrimeRule;
    }

    /**
     * Gives just "dupcheck" when the repeat count is 1 and both shifts are 0.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("dupcheck");
        if (repeatCount!=DEFAULT_REPEAT_COUNT) {
            sb.append(" (repeat ").append(repeatCount).append(")");
        }
        if (deltaAaPointToStartOfReference !=DEFAULT_RELATIVE_SHIFTED_START) {
            sb.append(" (shifted to start of ref by ").append(deltaAaPointToStartOfReference).append(")");
        }
        if (deltaAaShiftedThreePrimeRule !=DEFAULT_RELATIVE_SHIFTED_START) {
            sb.append(" (shifted by 3' rule by ").append(deltaAaShiftedThreePrimeRule).append(")");
        }
        return sb.toString();
    }


    /**
     * Single copy with no 3' shift.
     */
    public static TranslationChangeDuplicationCheck forBasic(int deltaAaPointToStartOfReference) {
        return new TranslationChangeDuplicationCheck(DEFAULT_REPEAT_COUNT, deltaAaPointToStartOfReference, 0);
    }

    /**
     * Any repeat count, with no 3' shift.
     */
    public static TranslationChangeDuplicationCheck forRepeats(int repeatCount, int deltaAaPointToStartOfReference) {
        return new TranslationChangeDuplicationCheck(repeatCount, deltaAaPointToStartOfReference, 0);
    }

    /**
     * Single copy with both offsets set.
     */
    public static TranslationChangeDuplicationCheck forShiftedStart(int deltaAaPointToStartOfReference, int deltaAaShiftedThreePrimeRule) {
        return new TranslationChangeDuplicationCheck(DEFAULT_REPEAT_COUNT, deltaAaPointToStartOfReference, deltaAaShiftedThreePrimeRule);
    }
}
