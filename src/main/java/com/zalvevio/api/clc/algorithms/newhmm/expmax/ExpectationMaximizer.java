package com.zalvevio.api.clc.algorithms.newhmm.expmax;

/**
 * Something whose probabilities can be trained by expectation maximization: counts are cleared,
 * added (by the sub-interfaces) and then turned into new probabilities.
 */
public interface ExpectationMaximizer {

	/**
	 * Clears the counts collected so far.
	 */
	public void expMaxClear();

	/**
	 * Sets the probabilities from the collected counts.
	 */
	public void expMaxUpdate();
}
