/*
 * Tests a single value and answers whether it satisfies a condition.
 */
package com.zalvevio.api.base.math.misc;

public interface Predicate<T> {
	boolean isSatisfiedBy(T t);
}
