/*
 * Specializes Key to Integer values, adding getMin and getMax accessors.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

public interface IntegerKey extends Key<Integer> {
	Integer getMin();

	Integer getMax();
}
