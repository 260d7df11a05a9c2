/*
 * Signals a mismatch between a client version number and a server version number, and carries both
 * numbers when it is built from them.
 */
package com.zalvevio.api.server.facade.model.exception;

import com.zalvevio.client.thin.model.exceptions.ServiceException;

public class IncompatibleSoapApiException extends ServiceException {

	private static final long serialVersionUID = 344229586869235680L;

	/**
	 * Stays 0 unless the two-version constructor is used, so after the message, cause or
	 * no-argument constructors both getters return 0.
	 */
	private long clientVersion = 0L;

	private long serverVersion = 0L;

	public IncompatibleSoapApiException(final String message) {
		super(message);
	}

	public IncompatibleSoapApiException(final Throwable cause) {
		super(cause);
	}

	public IncompatibleSoapApiException() {
		super();
	}

	public IncompatibleSoapApiException(final long clientVersion, final long serverVersion) {
		// For example, versions 3 and 5 give the message "clientVersion=3, serverVersion=5".
		super("clientVersion=" + clientVersion + ", " + "serverVersion=" + serverVersion);
		this.clientVersion = clientVersion;
		this.serverVersion = serverVersion;
	}

	public long getClientVersion() {
		return this.clientVersion;
	}

	public long getServerVersion() {
		return this.serverVersion;
	}
}
