package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

/**
 * Implementations report an outcome and write the kept bounds into the DoubleInt they are given.
 */
public interface TrimMethod {

    /**
     * First flag says whether bases were removed, second whether the whole read was;
     * NOT_FOUND_COMPLETELY_TRIMMED counts as completely trimmed without counting as trimmed.
     */
    enum TrimResult2 {
        NOTHING_TRIMMED(false, false), COMPLETELY_TRIMMED(true, true), TRIMMED(true, false), NOT_FOUND_COMPLETELY_TRIMMED(false, true);

        TrimResult2(boolean trimmed, boolean completelyTrimmed) {
            this.trimmed = trimmed;
            this.completelyTrimmed = completelyTrimmed;
        }

        private final boolean trimmed;
        private final boolean completelyTrimmed;

        public boolean isTrimmed() {
            return trimmed;
        }

        public boolean isCompletelyTrimmed() {
            return completelyTrimmed;
        }
    }

    /**
     * @param sequence     the sequence object to trim.
     * @param readPairType the read pair type.
     * @param result       the trim boundaries, updated in place.
     * @return the outcome of the trimming.
     */
    TrimResult2 trim(final BasicSequence sequence, final ReadPairType readPairType, final DoubleInt result);

    /**
     * @return a human readable description of the method
     */
    String getDescription();

    /**
     * @return the programmatic name of the method.
     */
    String getName();
}
