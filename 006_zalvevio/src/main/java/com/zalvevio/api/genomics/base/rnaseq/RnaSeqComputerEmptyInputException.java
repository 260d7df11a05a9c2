package com.zalvevio.api.genomics.base.rnaseq;

/**
 * Signals that the input is empty.
 */
public class RnaSeqComputerEmptyInputException extends RnaSeqComputerUserException {


	private static final long serialVersionUID = 1L;

	/**
	 * Extends the user exception, so a handler catching RnaSeqComputerUserException also catches
	 * empty input.
	 */
	public RnaSeqComputerEmptyInputException(final String message) {
		super(message);
	}

}
