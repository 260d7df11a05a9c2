/*
 * Immutable pairing of an estimated pair-distance interval with the status of that estimation, as
 * delivered on the facade's output channel; toString shows the status before the interval.
 */
package com.zalvevio.api.genomics.base.pairdist;

import com.zalvevio.api.base.math.misc.DoubleInt;

public final class PairDistResult {
    private final DoubleInt interval;
    private final PairDistEstimationStatus status;

    public PairDistResult(DoubleInt interval, PairDistEstimationStatus status) {
        this.interval = interval;
        this.status = status;
    }

    public DoubleInt getInterval() {
        return this.interval;
    }

    public PairDistEstimationStatus getStatus() {
        return this.status;
    }

    public String toString() {
        return "PairDistResult[" + this.status + ", " + this.interval + "]";
    }
}
