/*
 * A checked exception for SRA search failures that can carry a cause, a message or both.
 */
package com.zalvevio.genomics.base.sra.search;

public class SraSearchException extends Exception {

	private static final long serialVersionUID = -529523283726501425L;

	public SraSearchException(Exception e) {
		super(e);
	}

	public SraSearchException(String message) {
		super(message);
	}

	public SraSearchException(String string, Throwable t) {
		super(string, t);
	}

}
