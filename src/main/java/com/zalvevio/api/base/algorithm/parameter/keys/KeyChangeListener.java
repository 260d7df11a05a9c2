package com.zalvevio.api.base.algorithm.parameter.keys;

/**
 * Told when the value of a key is written.
 *
 * @param <T> the value type of the key.
 */
public interface KeyChangeListener<T> {

	void keyChanged();

}
