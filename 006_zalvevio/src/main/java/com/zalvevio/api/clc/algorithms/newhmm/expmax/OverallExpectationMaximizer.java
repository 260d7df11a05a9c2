/*
 * Declares overall expectation-maximization hooks that take a weight and a probability but no
 * position.
 */
package com.zalvevio.api.clc.algorithms.newhmm.expmax;

public interface OverallExpectationMaximizer extends ExpectationMaximizer {

	public void expMaxAdd( double weight, double probability );

	public void addPosteriorLabeling( double weight, double probability );
}
