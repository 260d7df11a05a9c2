/*
 * Immutable result of a duplication check: a repeat count and two amino-acid offsets, whose sum
 * gives the shifted start relative to the reference. The factories fill the fields they do not
 * take with a repeat count of 1 and a shift of 0. toString prints only the fields that differ from
 * those defaults.
 */
package com.zalvevio.api.clc.algorithms.variation;

class TranslationChangeDuplicationCheck {

    /**
     * Defaults used by the factories; toString leaves a field out when it equals these.
     */
    private static final int DEFAULT_REPEAT_COUNT = 1;
    private static final int DEFAULT_RELATIVE_SHIFTED_START = 0;

    /**
     * RepeatCount is at least once, maybe more
     */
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
     * Sum of both offsets: forShiftedStart(2, 1) gives 3.
     */
    public int getRelativeShiftedAaStartOfReference() {
        return this.deltaAaPointToStartOfReference + deltaAaShiftedThreePrimeRule;
    }

    @Override
    public String toString() {
        // forRepeats(2, 0) prints "dupcheck (repeat 2)", and forBasic(0) prints just "dupcheck".
        StringBuilder sb = new StringBuilder();
        sb.append("dupcheck");
        if (repeatCount != DEFAULT_REPEAT_COUNT) {
            sb.append(" (repeat ").append(repeatCount).append(")");
        }
        if (deltaAaPointToStartOfReference != DEFAULT_RELATIVE_SHIFTED_START) {
            sb.append(" (shifted to start of ref by ").append(deltaAaPointToStartOfReference).append(")");
        }
        if (deltaAaShiftedThreePrimeRule != DEFAULT_RELATIVE_SHIFTED_START) {
            sb.append(" (shifted by 3' rule by ").append(deltaAaShiftedThreePrimeRule).append(")");
        }
        return sb.toString();
    }

    /**
     * Repeat count 1 and no 3' shift; only the offset to the reference start is given.
     */
    public static TranslationChangeDuplicationCheck forBasic(int deltaAaPointToStartOfReference) {
        return new TranslationChangeDuplicationCheck(DEFAULT_REPEAT_COUNT, deltaAaPointToStartOfReference, DEFAULT_RELATIVE_SHIFTED_START);
    }

    public static TranslationChangeDuplicationCheck forRepeats(int repeatCount, int deltaAaPointToStartOfReference) {
        return new TranslationChangeDuplicationCheck(repeatCount, deltaAaPointToStartOfReference, DEFAULT_RELATIVE_SHIFTED_START);
    }

    /**
     * Repeat count 1, with both offsets given.
     */
    public static TranslationChangeDuplicationCheck forShiftedStart(int deltaAaPointToStartOfReference, int deltaAaShiftedThreePrimeRule) {
        return new TranslationChangeDuplicationCheck(DEFAULT_REPEAT_COUNT, deltaAaPointToStartOfReference, deltaAaShiftedThreePrimeRule);
    }
}
