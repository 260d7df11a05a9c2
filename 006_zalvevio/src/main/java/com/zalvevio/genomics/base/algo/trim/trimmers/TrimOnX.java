/*
 * Common contract for the trimmers: doTrim narrows a caller-owned DoubleInt range [n1, n2) in
 * place and reports the outcome as a Trimmed value, and the two description methods give long and
 * short text.
 */
package com.zalvevio.genomics.base.algo.trim.trimmers;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.genomics.base.algo.trim.ReadInPair;

public interface TrimOnX {

    Trimmed doTrim(BasicSequence seq, ReadInPair pairAffiliation, DoubleInt borders);

    String getDescription();

    public String getShortDescription();

    /**
     * Rejects null bounds, or any range outside 0 <= n1 <= n2 <= sequence length, with
     * IllegalArgumentException.
     */
    static void checkValidBounds(BasicSequence seq, DoubleInt bounds) {
        int sequenceLength = seq.getLength();
        if (bounds == null
            || bounds.n1 < 0 || bounds.n1 > sequenceLength
            || bounds.n2 < 0 || bounds.n2 > sequenceLength
            || bounds.n1 > bounds.n2) {
            throw new IllegalArgumentException("Trim positions are not valid " + bounds);
        }
    }

    public static enum Trimmed {
        NOTHING_TRIMMED(false, false),
        COMPLETELY_TRIMMED(true, true),
        TRIMMED(true, false),
        /**
         * Returned by TrimOnLinkers when it discards a read for lacking an adapter: the read is
         * dropped although nothing was cut.
         */
        NOT_FOUND_COMPLETELY_TRIMMED(false, true);

        private final boolean didTrim;
        private final boolean completelyTrim;

        Trimmed(boolean didTrim, boolean completelyTrim) {
            this.didTrim = didTrim;
            this.completelyTrim = completelyTrim;
        }

        public boolean didTrim() {
            return didTrim;
        }

        public boolean completelyTrimmed() {
            return completelyTrim;
        }

    }

}
