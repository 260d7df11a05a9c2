/*
 * Combines probability states by elementwise product. A null operand acts as the identity, so the
 * other state is returned or copied unchanged. The join that returns a state copies the first
 * vector before multiplying, so neither input is altered. The three-argument join writes into an
 * existing destination's array. addTo multiplies into the destination in place. The loops index
 * the other vectors up to the first or destination length, so those vectors must be at least that
 * long.
 */
package com.zalvevio.base.algo.alignment.emodel.rate;

import com.zalvevio.api.clc.base.algo.alignment.State;
import com.zalvevio.api.clc.base.algo.alignment.emodel.rate.Joiner;

public class ProbabilityJoiner implements Joiner {

	public State join(State state1, State state2) {
		if (state1 == null && state2 == null)
			return null;
		if (state1 == null)
			return state2;
		if (state2 == null)
			return state1;
		ProbabilityState pState1 = (ProbabilityState) state1;
		ProbabilityState pState2 = (ProbabilityState) state2;
		// Cloning keeps state1's vector intact; for example {0.5, 0.2} times {0.4, 1} gives {0.2,
		// 0.2}.
		double[] result = (double[]) pState1.getDist().clone();
		double[] dist2 = pState2.getDist();
		for (int i = 0; i < result.length; i++) {
			result[i] *= dist2[i];
		}
		return new ProbabilityState(result);
	}

	public void join(State state1, State state2, State destination) {
		ProbabilityState pDestination = (ProbabilityState) destination;
		ProbabilityState pState1 = (ProbabilityState) state1;
		ProbabilityState pState2 = (ProbabilityState) state2;
		double[] destinationDist = pDestination.getDist();
		// Values are copied element by element, so the destination keeps its own array instead of
		// sharing the other state's array.
		if (state1 == null) {
			double[] dist2 = pState2.getDist();
			for (int i = 0; i < destinationDist.length; i++) {
				destinationDist[i] = dist2[i];
			}
		}
		else if (state2 == null) {
			double[] dist1 = pState1.getDist();
			for (int i = 0; i < destinationDist.length; i++) {
				destinationDist[i] = dist1[i];
			}
		}
		else {
			double[] dist1 = pState1.getDist();
			double[] dist2 = pState2.getDist();
			for (int i = 0; i < destinationDist.length; i++) {
				destinationDist[i] = dist1[i] * dist2[i];
			}
		}
	}

	public void addTo(State destination, State state) {
		ProbabilityState pDestination = (ProbabilityState) destination;
		ProbabilityState pState1 = (ProbabilityState) state;
		double[] destinationDist = pDestination.getDist();

		double[] dist1 = pState1.getDist();
		for (int i = 0; i < destinationDist.length; i++) {
			// This accumulates: the destination's existing values are multiplied, not replaced.
			destinationDist[i] *= dist1[i];
		}
	}
}
