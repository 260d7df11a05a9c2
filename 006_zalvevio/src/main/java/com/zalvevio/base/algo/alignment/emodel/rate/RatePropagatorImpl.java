/*
 * Moves a probability state across a branch of a given length, using a transition matrix obtained
 * by exponentiating a rate matrix. setTime must be called before propagate, because probMatrix
 * stays null until then. setTime recomputes the matrix only when the time changes, and it reports
 * whether it did. propagate multiplies the matrix by the state's vector, either into a new state
 * or into a destination state's array.
 */
package com.zalvevio.base.algo.alignment.emodel.rate;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.MatrixExponentiator;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;
import com.zalvevio.api.clc.base.algo.alignment.State;
import com.zalvevio.api.clc.base.algo.alignment.emodel.rate.RatePropagator;

public class RatePropagatorImpl implements RatePropagator {
	public Matrix probMatrix = null;
	private MatrixExponentiator exp = null;
	/**
	 * This starts as NaN, and NaN never equals itself, so the first setTime always computes the
	 * matrix.
	 */
	protected double time = Double.NaN;

	public RatePropagatorImpl() {
	}

	public RatePropagatorImpl(Matrix rate) {
		this.exp = rate.getExponentiator();
	}

	public RatePropagatorImpl(MatrixExponentiator exp) {
		this.exp = exp;
	}

	public boolean setTime(double time) {
		// The costly exponential is skipped when the time is unchanged.
		if (this.time == time)
			return false;

		this.time = time;
		probMatrix = exp.exponential(time);

		return true;
	}

	public State propagate(State state) {
		if (state == null)
			return null;
		ProbabilityState pState = (ProbabilityState) state;
		double[] result = probMatrix.product(pState.getDist()).toArray();
		return new ProbabilityState(result);
	}

	public void propagate(State state, State destination) {
		// The in-place form needs probMatrix to be a SimpleMatrix, and it writes into the
		// destination's own array.
		ProbabilityState pState = (ProbabilityState) state;
		ProbabilityState pDestination = (ProbabilityState) destination;

		((SimpleMatrix) probMatrix).product(pState.getDist(), pDestination.getDist());
	}

	public void expMaxClear() {
	}

	public void expMaxAdd(State buttomDownState, State topUpState, double ll, double numberOfPatterns) {
	}

	public void expMaxUpdate() {
	}

	public Matrix getUpdatedRateMatrix(double[][] globalTransitionCounts, double[] globalWaitCounts) {
		return null;
	}

	public double getLocalTransitionCount(int i, int j) {
		return 0;
	}

	public double getLocalWaitCount(int i) {
		return 0;
	}

	public void setProbMatrix(Matrix rateMatrix) {
	}

	public void setProbMatrix() {
	}

	public double getTime() {
		return time;
	}
}
