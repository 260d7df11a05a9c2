/*
 * Signals that sorting stopped because the remaining elements depend on one another in a cycle.
 */
package com.zalvevio.api.clc.util.toposort;

public class TopologicalSorterCycleException extends Exception {

	private static final long serialVersionUID = 1L;

	public TopologicalSorterCycleException(String message) {
		super(message);
	}

}
