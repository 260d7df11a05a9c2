/*
 * Checked exception carrying a message about a sequence encoding problem.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence;

public final class SequenceEncodingException extends Exception 
{
	private static final long serialVersionUID = 1L;

	public SequenceEncodingException(final String msg) {
		super(msg);
	}

}
