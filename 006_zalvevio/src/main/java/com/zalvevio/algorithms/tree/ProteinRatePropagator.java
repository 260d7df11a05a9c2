package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;

/**
 * The protein models have a predefined rate matrix, so the M-step
 * does not do anything.
 * @Immutable except for equilibria.
 *
 */

public class ProteinRatePropagator extends ReversibleRatePropagatorImpl {

			public ProteinRatePropagator(Matrix rate, double[] equiFreq) {
				super(rate);
				this.equiFreq = equiFreq;
				// The alphabet size follows the frequency array, so rate and equiFreq must have
				// matching dimensions.
				this.alphaSize = equiFreq.length;
			}
			@Override
			public Matrix getUpdatedRateMatrix(double[][] globalTransitionCounts,
					double[] globalWaitCounts) {
				// The fixed matrix from the constructor is returned, and the counts are ignored.
				return rateMatrix;
			}
	}
