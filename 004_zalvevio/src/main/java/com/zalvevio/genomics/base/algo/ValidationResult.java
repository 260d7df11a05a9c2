/*
 * Outcome of checking a filtered variant track against its input; only NO has a non-empty message.
 */
package com.zalvevio.genomics.base.algo;

enum ValidationResult
{
	NO("The provided filtered variants track contains variants not present in the input track."),
	YES, EMPTY;

	String message;

	ValidationResult(String message)
	{
		this.message = message;
	}

	ValidationResult()
	{
		this("");
	}

	public String getMessage()
	{
		return message;
	}

}
