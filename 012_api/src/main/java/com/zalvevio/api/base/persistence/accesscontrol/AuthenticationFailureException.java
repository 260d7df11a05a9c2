package com.zalvevio.api.base.persistence.accesscontrol;

/**
 * Indicates that an attempt was made to verify a login credential which was not
 * correctly verifiable.
 */
public class AuthenticationFailureException extends Exception
{
	/**
	 * Generated serial version UID.
	 */
	private static final long serialVersionUID = -3000888888924887287L;
	
	/** An error message meaning user was not logged in. */
	public static final String NOT_LOGGED_IN = "Not logged in.";
	/** An error message meaning no connection was available. */
	public static final String NO_CONNECTION = "Connection unavailable.";
	/** An error message meaning username or password was incorrect. */
	public static final String INVALID_LOGIN = "Username or password is incorrect.";
	/** An error message meaning an unavailable hash algorithm was used. */
	public static final String HASH_ALGORITHM_ERROR = "An unavailable hash algoritm was used.";
	/** An error message meaning editing was not available. */
	public static final String EDIT_NOT_AVAILABLE = "The edit operation is not available";
	/** An error message meaning an edit had no effect. */
	public static final String EDIT_NO_EFFECT = "The edit operation had no effect";
	/** An error message meaning an edit failed. */
	public static final String EDIT_FAILURE = "The edit operation failed";

	/**
	 * Constructor.
	 * @param message Describes the error.
	 */
	public AuthenticationFailureException( String message )
    {
	    // The message is normally one of the constants above. isAuthenticated passes
	    // NOT_LOGGED_IN, the group check passes INVALID_LOGIN, and checkAdminPermission copies the
	    // message into an OperationNotAllowedException.
	    super( message );
    }

	/**
	 * Constructor.
	 * @param message Describes the error.
	 * @param cause   The inner exception, for tracing the error.
	 */
	public AuthenticationFailureException( String message, Throwable cause )
    {
	    // Use this form when wrapping a lower-level failure, so the cause stays available for
	    // tracing.
	    super(message, cause);
    }
	
}
