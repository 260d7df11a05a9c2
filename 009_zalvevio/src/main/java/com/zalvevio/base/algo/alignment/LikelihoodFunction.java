package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.persistence.PersistenceException;

/**
 * Describes a likelihood function for a vector state at a sibling-parent node
 * pair.
 * 
 */
public interface LikelihoodFunction {
	
	/**
	 * Compute the loglikelihood that the specified vector contains evolutionarily
	 * compatible values. This would typically use parent and child states of a maximum
	 * likelihood reconstruction.
	 */
	public double logLikelihood(Vector vector);
	
	/**
	 * Return an array of likelihoods for each site in the specified vector that
	 * a particular evolutionary change happens. The interpretation of these likelihoods is
	 * intentionally unspecified, it could for instance compute the likelihood of no change
	 * or the probability of complete change.
	 * 
	 * If the underlying model is a substitution model, then the returned values should be
	 * the probability of a non-gap to gap transition (deletion of the site) at each site.
	 */
	public double[] siteLikelihoods(Vector vector);
	
	/**
	 * Return the matrix of the derivatives of the probabilities for each site.
	 * Note that the interpretation of the probabilities follows the conventions
	 * associated with the siteLikelihoods method.
	 */
	public double[][] derivatives(Vector parentState,Vector childState,StateOperator transform,VectorOperator combiner) throws PersistenceException;

	
	}
