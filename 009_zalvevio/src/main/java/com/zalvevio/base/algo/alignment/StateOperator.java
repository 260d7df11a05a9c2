package com.zalvevio.base.algo.alignment;

/**
 * Interface that defines two operations on Vector objects
 * that are used as evolutionary states in the TreeScorer algorithm.
 * The paramets can encode either PAM score arrays, substitution probabilities
 * or any other quantity suited for evolution models, as long as it makes
 * sense to transform and combine two Vectors with the same source.
 */
public interface StateOperator {
	
	public Vector transform(Vector value);
	
	/**
	 * Transfer the source state into the destination state. This is expected
	 * to result in identical contents in the destination relative to the
	 * source vector. The operator must guarantee that there is no aliasing
	 * of the source vector in the destination.
	 */
	public void transfer(Vector src,Vector dst);
	
	}
