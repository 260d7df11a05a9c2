/*
 * Declares position-based expectation-maximization hooks, each taking either one position or an
 * array of positions, together with a weight.
 */
package com.zalvevio.api.clc.algorithms.newhmm.expmax;

public interface PositionExpectationMaximizer extends ExpectationMaximizer {

	public void expMaxAdd( int position, double weight );

	public void expMaxAdd( int[] positions, double weight );

	public void addPosteriorLabeling( int position, double weight );

	public void addPosteriorLabeling( int[] positions, double weight );
}
