package com.zalvevio.api.server.facade.model.exception;

/**
 * Exception thrown when the logout attempt is vetoed.
 */
public class LogoutVetoedException extends Exception {
	private static final long serialVersionUID = -6128386068328993283L;
	/**
	 * The veto reason becomes the exception message, read back through getMessage().
	 */
	public LogoutVetoedException(String logOutVetoedReason) {
		super(logOutVetoedReason);
	}

}
