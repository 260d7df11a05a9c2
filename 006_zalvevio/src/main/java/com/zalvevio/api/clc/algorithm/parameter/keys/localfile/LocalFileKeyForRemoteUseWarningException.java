package com.zalvevio.api.clc.algorithm.parameter.keys.localfile;

/**
 * A warning variant of {@link LocalFileKeyForRemoteUseException}, indicating that files may not be used remotely.
 */
public class LocalFileKeyForRemoteUseWarningException extends LocalFileKeyForRemoteUseException {
	private static final long serialVersionUID = 1L;

	/**
	 * Being a subclass, it is caught by handlers of LocalFileKeyForRemoteUseException; callers can
	 * tell a warning apart by its type.
	 */
	public LocalFileKeyForRemoteUseWarningException(String message, Throwable cause) {
		super(message, cause);
	}

	public LocalFileKeyForRemoteUseWarningException(String message) {
		super(message);
	}

	public LocalFileKeyForRemoteUseWarningException(Throwable cause) {
		super(cause);
	}
}
