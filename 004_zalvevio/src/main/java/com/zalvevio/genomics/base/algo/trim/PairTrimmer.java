/*
 * Contract for trimming two mates together and exposing the resulting trim and linker ranges; the
 * default helpers clamp a caller's range in place rather than returning a new one.
 */
package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

public interface PairTrimmer {

    void trimPair(BasicSequence first, BasicSequence second);

    DoubleInt getTrimRange();

    DoubleInt getLinkerRange();

    /**
     * Intersects in place with the current trim range: 5..80 against a trim range of 10..60
     * becomes 10..60, and bounds already inside are left unchanged.
     */
    default void narrowTrimRange(DoubleInt rangeToNarrow) {
        final DoubleInt currentTrimRange = getTrimRange();
        if (rangeToNarrow.n1 < currentTrimRange.n1) {
            rangeToNarrow.n1 = currentTrimRange.n1;
        }
        if (rangeToNarrow.n2 > currentTrimRange.n2) {
            rangeToNarrow.n2 = currentTrimRange.n2;
        }
    }

    default void narrowLinkerRange(DoubleInt rangeToNarrow) {
        final DoubleInt currentTrimRange = getTrimRange();
        if (rangeToNarrow.n1 < currentTrimRange.n1) {
            rangeToNarrow.n1 = currentTrimRange.n1;
        }
        if (rangeToNarrow.n2 > currentTrimRange.n2) {
            rangeToNarrow.n2 = currentTrimRange.n2;
        }
    }

    boolean isTrimmed();
}
