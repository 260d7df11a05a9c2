/*
 * Unchecked exception for a failed index server connection, keeping the original exception as
 * cause.
 */
package com.zalvevio.api.indexserver;

public class RemoteIndexServerConnectionException extends IllegalStateException {
	public RemoteIndexServerConnectionException(Exception e) {
		super(e);
	}

	private static final long serialVersionUID = 8853464013478322471L;
}
