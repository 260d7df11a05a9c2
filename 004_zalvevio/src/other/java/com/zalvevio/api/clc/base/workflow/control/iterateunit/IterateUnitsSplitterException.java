/*
 * Checked exception for splitting failures, constructible from a message, a cause or both.
 * NullIterateUnitsSplitterFacade throws it when splitting is unavailable.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

public class IterateUnitsSplitterException extends Exception
{

	private static final long serialVersionUID = 1L;

	public IterateUnitsSplitterException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public IterateUnitsSplitterException(String message)
	{
		super(message);
	}

	public IterateUnitsSplitterException(final Throwable cause)
	{
		super(cause);
	}

}
