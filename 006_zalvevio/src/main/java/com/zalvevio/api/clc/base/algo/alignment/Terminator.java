package com.zalvevio.api.clc.base.algo.alignment;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.base.algo.alignment.emodel.rate.Joiner;

/**
 * Interface for terminating a state distribution.
 * This interface is used during calculation of a tree. It returns observable values of a state and is responsible for calculating the observed sequence tree distribution.
 */
public interface Terminator {

	/**
	 * Sums values of a state.
	 *
	 * @param state Input to terminate
	 * @return logarithm of sum
	 */
	double terminate(State state);

	/**
	 * Separates values into bins
	 *
	 * @param s input state
	 * @return Probability for each symbol
	 */
	double[] distribution(State s);

	/**
	 * Calculates probability for symbol at position p as well as previous symbol (transition) given tree state at positions p and p-1
	 *
	 * @param now Current state in tree evolution
	 * @param before Past state in tree evolution
	 * @param propagator Propagator that generates from past to future tree state
	 * @param joiner Joins two states into one
	 * @return Multidimensional result of symbols given existing state distribution. The first index is order in which they occur, with smallest number first.
	 * In distribution for symbols i and j (i<j) at positions p and p-1, the vector returned at index ([i][j]) and ([j][i]) should be equal.
	 * @throws PersistenceException In case of problems that should be handled by the caller
	 */
	double[][] simultaneusDistribution(State now, State before, Propagator propagator, Joiner joiner) throws PersistenceException;
}
