package com.zalvevio.api.base.algorithm;

/**
 * Hands the input objects of an algorithm out one at a time.
 *
 * @see InputDataProviders
 */
public interface InputDataProvider<T> {

	boolean hasNext();

	T next();

	/**
	 * Called when no more input is taken, so the provider can release what it holds.
	 */
	void done();

}
