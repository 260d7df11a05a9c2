/*
 * Checked exception for failures in RnaSeqComputer.compute; the user and empty-input exceptions
 * extend it, so catching it catches all three.
 */
package com.zalvevio.api.genomics.base.rnaseq;

/**
 * Signals that an error occurred during compute.
 */
public class RnaSeqComputerException extends Exception {


	private static final long serialVersionUID = 1L;

	public RnaSeqComputerException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public RnaSeqComputerException(final String message) {
		super(message);
	}

	public RnaSeqComputerException(final Throwable cause) {
		super(cause);
	}

}
