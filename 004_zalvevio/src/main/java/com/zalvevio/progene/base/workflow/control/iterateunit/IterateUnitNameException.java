/*
 * Checked exception for failing to get an input's name. getInput keeps the input available. The
 * two-argument constructor builds its message from the input's toString.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

public class IterateUnitNameException extends Exception
{
	private static final long serialVersionUID = 1L;
	private final Object input;

	public IterateUnitNameException( Object input, Exception e )
	{
		super( "Failed to get name of input " + input, e );
		this.input = input;
	}

	public IterateUnitNameException( Object input, String message, Exception e )
	{
		super( message, e );
		this.input = input;
	}

	public Object getInput()
	{
		return input;
	}
}
