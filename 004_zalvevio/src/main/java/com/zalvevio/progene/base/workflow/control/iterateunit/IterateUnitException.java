/*
 * Checked exception for iterate unit failures. The facade rewraps it as an
 * IterateUnitsSplitterException and keeps its message.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

public class IterateUnitException extends Exception
{
	private static final long serialVersionUID = 1L;

	public IterateUnitException( String message, Throwable cause )
	{
		super( message, cause );
	}

	public IterateUnitException( String message )
	{
		super( message );
	}

	public IterateUnitException( Throwable cause )
	{
		super( cause );
	}
}
