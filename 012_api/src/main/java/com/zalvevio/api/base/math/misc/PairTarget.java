/*
 * Accepts a left and a right value together in one put call.
 */
package com.zalvevio.api.base.math.misc;

public interface PairTarget<L,R> {
	void put(L l, R r);
}
