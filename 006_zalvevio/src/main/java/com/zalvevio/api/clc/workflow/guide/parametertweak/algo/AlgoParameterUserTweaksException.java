/*
 * Unchecked exception that apply() may declare for failures while committing tweaks; callers are
 * not forced to catch it.
 */
package com.zalvevio.api.clc.workflow.guide.parametertweak.algo;

public class AlgoParameterUserTweaksException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AlgoParameterUserTweaksException(String message, Throwable cause) {
		super(message, cause);
	}

	public AlgoParameterUserTweaksException(String message) {
		super(message);
	}

	public AlgoParameterUserTweaksException(Throwable cause) {
		super(cause);
	}

}
