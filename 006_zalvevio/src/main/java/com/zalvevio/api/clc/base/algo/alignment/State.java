package com.zalvevio.api.clc.base.algo.alignment;

/**
 * Interface for state of a position.
 * When traversing a tree a "state" is calculated for each node. State may typically contain hidden state probabilities, but can contain other information as well.
 *
 * A state may also implement interface {@link Comparable} if that prove useful
 */
public interface State extends Cloneable {

	/**
	 * Instantiate a new instance of the same type.
	 *
	 * @return A new copy of this instance
	 */
    State clone();

	/**
	 * Set this instance to values of another instance
	 *
	 * @param state another instance
	 */
	void setTo(State state);
}
