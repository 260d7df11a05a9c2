package com.zalvevio.api.base.math.misc;

/**
 * Receives values one at a time.
 *
 * @param <T> the type of value received.
 */
public interface Target<T> {

	void put(T t);

}
