package com.zalvevio.api.base.persistence.accesscontrol;

/**
 * Indicates that the Authentication part of the extension configuration is
 * incorrect, either by error of the developer, or by misconfiguration by an a
 * system administrator.
 */
public class AuthenticationConfigurationException extends Exception
{
	/**
	 * Generated serial version UID.
	 */
	private static final long serialVersionUID = -2522740549662178445L;

	/**
	 * Constructor.
	 * @param message Describes the error.
	 */
	public AuthenticationConfigurationException( String message )
	{
		super( message );
	}

	/**
	 * Constructor.
	 * @param message Describes the error.
	 * @param cause The inner exception, for tracing the error.
	 */
	public AuthenticationConfigurationException( String message, Throwable cause )
	{
		// Keeps the underlying error as the cause, so the stack trace shows what went wrong in the
		// configuration as well as this message.
		super( message, cause );
	}

}
