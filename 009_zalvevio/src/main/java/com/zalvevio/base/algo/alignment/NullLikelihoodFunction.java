/*
 * Likelihood function that scores every vector as log-likelihood zero and returns null for both
 * site likelihoods and derivatives.
 */
package com.zalvevio.base.algo.alignment;

public class NullLikelihoodFunction implements LikelihoodFunction {
	@Override
	public double logLikelihood(Vector vector) {
		return 0;
		}
	@Override
	public double[] siteLikelihoods(Vector vector) {
		return null;
		}
	@Override
	public double[][] derivatives(Vector parentState,Vector childState,StateOperator transform,VectorOperator combiner) {
		return null;
		}

	}
