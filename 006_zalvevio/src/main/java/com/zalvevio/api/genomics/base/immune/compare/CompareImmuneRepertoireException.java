package com.zalvevio.api.genomics.base.immune.compare;

/**
 * An exception occured during the comparison of immune repertoires.
 */
public class CompareImmuneRepertoireException extends Exception {

	/**
	 * Fixed serialization version. Change it only if old serialized instances must stop
	 * deserializing.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Thrown when an exception has occurred during compareImmuneRepertoire.
	 *
	 * @param message exception message
	 * @param cause   the original exception
	 */
	public CompareImmuneRepertoireException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Thrown when an exception occurred during compareImmuneRepertoire
	 *
	 * @param message exception message
	 */
	public CompareImmuneRepertoireException(String message) {
		super(message);
	}

	/**
	 * Thrown when an exception occurred during compareImmuneRepertoire
	 *
	 * @param cause the original exception
	 */
	public CompareImmuneRepertoireException(Throwable cause) {
		super(cause);
	}

}
