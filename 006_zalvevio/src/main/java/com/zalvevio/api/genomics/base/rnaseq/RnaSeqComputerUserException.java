package com.zalvevio.api.genomics.base.rnaseq;

/**
 * Subclass of {@link RnaSeqComputerException} signalling a problem
 * that is caused by user settings (and not an internal error).
 *
 */
public class RnaSeqComputerUserException extends RnaSeqComputerException  {

	private static final long serialVersionUID = 1L;


	/**
	 * Catch this before RnaSeqComputerException to tell failures caused by user settings from
	 * internal errors.
	 */
	public RnaSeqComputerUserException(final String message) {
		super(message);
	}


	public RnaSeqComputerUserException(final Throwable cause) {
		super(cause);
	}


	public RnaSeqComputerUserException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
