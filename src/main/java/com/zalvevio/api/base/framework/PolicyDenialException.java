package com.zalvevio.api.base.framework;

/**
 * Thrown when a policy of the installation does not allow what was asked.
 */
public class PolicyDenialException extends Exception {

	private static final long serialVersionUID = 1L;

	public PolicyDenialException() {
		super();
	}

}
