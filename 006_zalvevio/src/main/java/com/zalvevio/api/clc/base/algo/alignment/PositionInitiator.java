package com.zalvevio.api.clc.base.algo.alignment;

/**
 * Initiator. Used to instantiate {@link State} at beginning of a sequence
 */
public interface PositionInitiator {

	/**
	 * Creates a state with correct initial probabilities.
	 *
	 * @param seq Sequence to initiate with
	 * @return Initiated state.
	 */
	State initiate(byte[] seq);
}
