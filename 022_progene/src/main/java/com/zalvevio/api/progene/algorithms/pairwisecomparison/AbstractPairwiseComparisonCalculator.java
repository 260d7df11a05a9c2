/*
 * Holds the shared state of pairwise-value calculators: whether only one triangle of the table is
 * computed, and the running minimum and maximum of the values seen. Subclasses pass each value to
 * adjustMinMax while building a table and then read both bounds for the finished table.
 */
package com.zalvevio.api.progene.algorithms.pairwisecomparison;

import com.zalvevio.api.base.process.AbstractProgressMeasurable;

public abstract class AbstractPairwiseComparisonCalculator extends AbstractProgressMeasurable implements PairwiseComparisonCalculator {

	private final boolean isSymmetric;
	private double minimumValue = Double.POSITIVE_INFINITY;
	private double maximumValue = Double.NEGATIVE_INFINITY;


	/**
	 * Create a new calculator
	 *
	 * @param isSymmetric - true, if the table of values is symmetric
	 */
	protected AbstractPairwiseComparisonCalculator(boolean isSymmetric) {
		this.isSymmetric = isSymmetric;
	}

	protected final boolean isSymmetric() {
		return isSymmetric;
	}

	protected final double getMaximumValue() {
		return maximumValue;
	}

	protected final double getMinimumValue() {
		return minimumValue;
	}

	/**
	 * Infinite and NaN values are left out, so if no finite value arrives the minimum stays
	 * positive infinity and the maximum stays negative infinity.
	 */
	protected final void adjustMinMax(double value) {
		if (value != Double.POSITIVE_INFINITY && value != Double.NEGATIVE_INFINITY && !Double.isNaN(value)) {
			minimumValue = Math.min(minimumValue, value);
			maximumValue = Math.max(maximumValue, value);
		}
	}



}
