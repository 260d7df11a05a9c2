package com.zalvevio.api.clc.algorithm.parameter.keys.localfile;

/**
 * Exception thrown to indicate that the file may not be used remotely.
 */
public class LocalFileKeyForRemoteUseException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Checked, unlike the other key exceptions, so callers of markLocalFilesForRemoteUse must
	 * handle a refusal.
	 */
	public LocalFileKeyForRemoteUseException(String message, Throwable cause) {
		super(message, cause);
	}

	public LocalFileKeyForRemoteUseException(String message) {
		super(message);
	}

	public LocalFileKeyForRemoteUseException(Throwable cause) {
		super(cause);
	}

}
