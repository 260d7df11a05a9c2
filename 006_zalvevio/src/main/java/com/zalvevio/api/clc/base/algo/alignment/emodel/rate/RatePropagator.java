package com.zalvevio.api.clc.base.algo.alignment.emodel.rate;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.clc.base.algo.alignment.Propagator;
import com.zalvevio.api.clc.base.algo.alignment.State;

public interface RatePropagator extends Propagator {
	boolean setTime(double newTime);

    /**
	 * Propagates state.
	 *
	 * @param psi       initial state
	 * @return PsiPosition with SBar
	 */
	@Override
	State propagate(State psi);

    /**
	 * Propagates state
	 *
	 * @param psi       initial state
	 * @param out psi_position
	 */
	@Override
	void propagate(State psi, State out);

	/**
	 * Expectation-maximisation steps: expMaxClear, then expMaxAdd per pair of states, then
	 * expMaxUpdate.
	 */
	void expMaxClear();
	/**
	 * Sets values of internal transition count and wait count
	 *
	 * @param above expectation of first state
	 * @param below expectation of second state
	 */
	void expMaxAdd(State above, State below, double atimes, double btimes);
	void expMaxUpdate();
	Matrix getUpdatedRateMatrix(double[][] transitionCountChange, double[] waitTimeChange);
	/**
	 * Read back the transition and wait counts that expMaxAdd sets.
	 */
	double getLocalTransitionCount(int i, int j);
	double getLocalWaitCount(int j);
	void setProbMatrix(Matrix probMatrix);
	void setProbMatrix();

	/**
	 * Evolutionary time used by propagate when no time is given.
	 */
	double getTime();
}
