/*
 * Checked exception whose message starts with the line number and name.
 */
package com.zalvevio.base.algo;

final class LineParseException extends Exception
{

	private static final long serialVersionUID = 1L;

	public LineParseException(String name, int lineNumber, String message)
	{
		super("Line " + lineNumber + " " + name +":\n" + message);
	}

}
