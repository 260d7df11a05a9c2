/*
 * Unchecked exception with a message; TranscriptUtils throws it on unspecified strands.
 */
package com.zalvevio.api.genomics.genomics.base.fusion.util;

public class TranscriptException extends RuntimeException
{
	private static final long serialVersionUID = -1161177933745985319L;

	public TranscriptException(String message)
	{
		super(message);
	}
}
