package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.math.misc.DoubleInt;

/**
 * Simple class to update internal state based on the result from trimming. If the complete read has been trimmed
 * away a TrimResult2.COMPLETELY_TRIMMED result is returned.
 */
class TrimResultHelper {
    /**
     * Bounds only narrow: n1 can only rise to start and n2 only fall to end, so bounds already in
     * result are kept.
     */
    static TrimMethod.TrimResult2 trimResult(final DoubleInt result, int start, int end, int n) {

        if (start > result.n1) {
            result.n1 = start;
        }
        if (end < result.n2) {
            result.n2 = end;
        }

        // If we have nothing left, merely return.
        if (result.n1 >= result.n2) {
            result.n1 = 0;
            result.n2 = 0;
            return TrimMethod.TrimResult2.COMPLETELY_TRIMMED;
        }
        // Judged on this method's own start and end against length n, not on the combined bounds.
        if (start <= 0 && end >= n) {
            return TrimMethod.TrimResult2.NOTHING_TRIMMED;
        } else {
            return TrimMethod.TrimResult2.TRIMMED;
        }
    }
}
