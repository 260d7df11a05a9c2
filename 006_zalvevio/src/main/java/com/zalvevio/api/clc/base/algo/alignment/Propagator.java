package com.zalvevio.api.clc.base.algo.alignment;

/**
 * Interface providing state change tied to evolutionary distances.
 * Decides how a state is handled when additional evolutionary time has passed.
 */
public interface Propagator {

	/**
	 * Propagates state, with default time
	 *
	 * @param init Source state
	 * @return Propagated state
	 */
	State propagate(State init);

	/**
	 * Propagates state with middle time
	 *
	 * @param init    Source state
	 * @param middle  Destination state
	 */
	void propagate(State init, State middle);
}
