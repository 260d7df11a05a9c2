/*
 * Unchecked exception that AlgoPopulator.modifyParameters declares when parameter changes cannot
 * be performed, optionally wrapping a cause.
 */
package com.zalvevio.api.clc.workflow.guide.populate.algo;

public class AlgoPopulatorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AlgoPopulatorException(String message, Throwable cause) {
		super(message, cause);
	}

	public AlgoPopulatorException(String message) {
		super(message);
	}

}
