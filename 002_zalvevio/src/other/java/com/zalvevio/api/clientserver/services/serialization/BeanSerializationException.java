/*
 * Checked exception raised by BeanSerializer when a bean cannot be converted to or from JSON, or
 * when the requested serialization type is unsupported.
 */
package com.zalvevio.api.clientserver.services.serialization;

public class BeanSerializationException extends Exception
{

	private static final long serialVersionUID = 8822993331178493444L;

	public BeanSerializationException(final String message)
	{
		super(message);
	}

	public BeanSerializationException(final String message, final Exception e)
	{
		super(message, e);
	}

}
