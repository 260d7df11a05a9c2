package com.zalvevio.api.genomics.base.smallrnaanalysis.combine;

/**
 * This exception signals that we encountered a structure of a table we didn't expect.
 *
 */
public class UnexpectedTableStructureException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public UnexpectedTableStructureException(String mesg) {
		super(mesg);
	}

	public UnexpectedTableStructureException(String mesg, Throwable t) {
		super(mesg, t);
	}

}
