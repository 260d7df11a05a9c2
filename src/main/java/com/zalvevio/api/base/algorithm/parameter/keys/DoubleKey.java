package com.zalvevio.api.base.algorithm.parameter.keys;

/**
 * Key that holds Double values, optionally bounded. A null bound means that side is unbounded.
 */
public interface DoubleKey extends Key<Double> {

	Double getMin();

	boolean isMinInclusive();

	Double getMax();

	boolean isMaxInclusive();
}
