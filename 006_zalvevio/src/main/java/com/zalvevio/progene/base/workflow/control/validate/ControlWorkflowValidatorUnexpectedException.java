package com.zalvevio.progene.base.workflow.control.validate;

/**
 * Runtime exception used by the workflow validator for unexpected internal
 * states.
 * 
 */
public class ControlWorkflowValidatorUnexpectedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so no method has to declare it. The message goes unchanged to RuntimeException.
	 */
	public ControlWorkflowValidatorUnexpectedException(String msg) {
		super(msg);
	}
}
