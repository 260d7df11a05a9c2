/*
 * Checked exception that carries only a message and no other state, so callers must declare or
 * catch it.
 */
package com.zalvevio.genomics.base.sra.search;

public final class NoSearchResultsException extends Exception{

	private static final long serialVersionUID = 1586804150710565469L;

	public NoSearchResultsException(final String message){
		super(message);
	}
}
