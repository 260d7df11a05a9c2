package com.zalvevio.api.base.math.misc;

/**
 * Gives a value each time it is asked.
 *
 * @param <T> the type of value given.
 */
public interface Source<T> {

	T get();

}
