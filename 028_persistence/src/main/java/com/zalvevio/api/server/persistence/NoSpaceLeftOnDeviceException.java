package com.zalvevio.api.server.persistence;

import com.zalvevio.api.base.persistence.PersistenceException;

/**
 * Exception thrown when the server has it's storage device full.
 */
public class NoSpaceLeftOnDeviceException extends PersistenceException
{
	/**
	 * Class version
	 */
	static final private long serialVersionUID = -5834067058114082194L;

	/**
	 * Constructor
	 */
	public NoSpaceLeftOnDeviceException() 
	{
		// This is a PersistenceException, so a handler for PersistenceException also catches it.
		// To treat a full device apart, catch this type first.
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param message
	 */
	public NoSpaceLeftOnDeviceException(String message) 
	{
		super(message);
	}

	/**
	 * Constructor
	 * 
	 * @param message
	 * @param cause
	 */
	public NoSpaceLeftOnDeviceException(String message, Throwable cause) 
	{
		// The cause keeps the underlying failure in the stack trace.
		super(message, cause);
	}

	/**
	 * Constructor
	 * 
	 * @param cause
	 */
	public NoSpaceLeftOnDeviceException(Throwable cause) 
	{
		super(cause);
	}
}
