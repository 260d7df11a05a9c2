/*
 * Ends a path by weighting a state's per-residue probabilities with a fixed frequency vector,
 * dist. terminate returns the weighted sum. distribution returns the same weighted terms rescaled
 * to sum to one. The joint version builds a one-hot state for each start residue, joins it with
 * s1, propagates it, joins it with s2 and weights the result, then scales the whole matrix to sum
 * to one. Every state passed in must be a ProbabilityState whose vector is at least as long as
 * dist.
 */
package com.zalvevio.base.algo.alignment.emodel.rate;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.base.algo.alignment.Propagator;
import com.zalvevio.api.clc.base.algo.alignment.State;
import com.zalvevio.api.clc.base.algo.alignment.Terminator;
import com.zalvevio.api.clc.base.algo.alignment.emodel.rate.Joiner;

public class FrequencyTerminator implements Terminator {
	private double[] dist;

	public FrequencyTerminator(double[] dist) {
		this.dist = dist;
	}

	/**
	 * Example: dist {0.5, 0.5} and state vector {0.2, 0.6} give 0.1 + 0.3 = 0.4.
	 */
	public double terminate(State state) {
		ProbabilityState pState = (ProbabilityState) state;

		double sum = 0;

		double[] stateDist = pState.getDist();
		for (int i = 0; i < dist.length; i++) {
			sum += dist[i] * stateDist[i];
		}
		return sum;
	}

	public double[] distribution(State state) {
		double[] newDist = probability(state);
		double sum = 0;
		for (int i = 0; i < dist.length; i++) {
			sum += newDist[i];
		}
		// An all-zero vector is returned unscaled, which avoids dividing by zero.
		if (sum != 0) {
			for (int i = 0; i < dist.length; i++) {
				newDist[i] /= sum;
			}
		}
		return newDist;
	}

	private double[] probability(State state) {
		ProbabilityState pState = (ProbabilityState) state;

		double[] stateDist = pState.getDist();
		double[] newDist = new double[dist.length];

		for (int i = 0; i < dist.length; i++) {
			newDist[i] += dist[i] * stateDist[i];
		}
		return newDist;
	}

	public double[][] simultaneusDistribution(State s1, State s2, Propagator propagator, Joiner joiner) throws PersistenceException {
		double[][] newDist = new double[dist.length][];
		double sum = 0;
		for (int i = 0; i < dist.length; i++) {
			double[] tmp = new double[dist.length];
			// Row i conditions on start residue i; the rows are normalised together, so the matrix
			// is a joint distribution rather than a set of per-row conditionals.
			tmp[i] = 1;
			State state = new ProbabilityState(tmp);
			state = joiner.join(state, s1);
			state = propagator.propagate(state);
			state = joiner.join(state, s2);
			newDist[i] = probability(state);
			for (int j = 0; j < dist.length; j++) {
				sum += newDist[i][j];
			}
		}
		if (sum != 0) {
			for (int i = 0; i < dist.length; i++) {
				for (int j = 0; j < dist.length; j++) {
					newDist[i][j] /= sum;
				}
			}
		}
		return newDist;
	}

	public double[] getDist() {
		return dist;
	}

	public void setDist(double[] dist) {
		this.dist = dist;
	}
}
