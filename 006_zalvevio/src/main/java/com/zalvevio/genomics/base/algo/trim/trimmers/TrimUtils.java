/*
 * Shared range-intersection step that the trimmers use to fold their own kept range into the
 * caller's bounds.
 */
package com.zalvevio.genomics.base.algo.trim.trimmers;

import com.zalvevio.api.base.math.misc.DoubleInt;

class TrimUtils {

    static TrimOnX.Trimmed merge(DoubleInt border, int n1, int n2, int len) {
        if (n1 > border.n1) {
            border.n1 = n1;
        }
        if (n2 < border.n2) {
            border.n2 = n2;
        }
        if (border.n1 >= border.n2) {
            border.n1 = 0;
            border.n2 = 0;
            return TrimOnX.Trimmed.COMPLETELY_TRIMMED;
        }
        // Reports NOTHING_TRIMMED when this trimmer's own range covers the whole read, even if the
        // earlier bounds were already narrower.
        if (n1 <= 0 && n2 >= len) {
            return TrimOnX.Trimmed.NOTHING_TRIMMED;
        }
        return TrimOnX.Trimmed.TRIMMED;
    }
}
