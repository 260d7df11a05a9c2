package com.zalvevio.api.clc.algo.peakshape;

import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;

/**
 * Satisfied when the mean per experiment of the leading experiment bins is at least
 * the mean per control of the remaining control bins.
 */
class PositiveNegativeSplitPredicate implements Predicate<double[]> {
    final PKSOptimizePositiveAndNegatives owner;

    PositiveNegativeSplitPredicate(PKSOptimizePositiveAndNegatives owner) {
        this.owner = owner;
    }

    @Override
    public boolean isSatisfiedBy(double p[]) {
		// p holds nExp*nbins experiment values followed by the control values. For example, with
		// nExp=2 and nbins=3, indices 0-5 are experiment and 6 onward are control. An nCtr of 0
		// makes the right side infinite or NaN.
		return LinearAlgebra.sum(p, 0, owner.nExp*owner.nbins)/ owner.nExp >= LinearAlgebra.sum(p, owner.nExp*owner.nbins, p.length)/ owner.nCtr;
    }
}
