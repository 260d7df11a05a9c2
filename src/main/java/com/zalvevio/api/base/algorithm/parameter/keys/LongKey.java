package com.zalvevio.api.base.algorithm.parameter.keys;

/**
 * Key that holds Long values, optionally bounded. A null bound means that side is unbounded.
 */
public interface LongKey extends Key<Long> {
	Long getMin();

	Long getMax();
}
