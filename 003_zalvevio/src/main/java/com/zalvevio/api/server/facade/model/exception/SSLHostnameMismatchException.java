/*
 * Reports an SSL connection where the certificate's hostname differs from the requested one. It
 * keeps both hostnames beside the certificate held by SSLConnectionFailedException, and reads the
 * certificate's hostname once, at construction.
 */
package com.zalvevio.api.server.facade.model.exception;

import com.zalvevio.api.server.facade.impl.service.SSLManager;

public class SSLHostnameMismatchException extends SSLConnectionFailedException {

	private static final long serialVersionUID = 5908648677708558700L;

	/**
	 * Copied from certificate.getHostname() when the exception is built rather than read on each
	 * getter call.
	 */
	private String certificateHostname;
	/**
	 * The host the caller asked for, stored as given with no null check.
	 */
	private String requestedHostname;
	
	public SSLHostnameMismatchException(String message, Throwable cause, SSLManager.Certificate certificate, String requestedHostname) {
		super(message, cause, certificate);
		// Unlike the parent's constructors, this one dereferences the certificate, so a null
		// certificate makes construction throw NullPointerException.
		this.certificateHostname = certificate.getHostname();
		this.requestedHostname = requestedHostname;
	}
	
	public SSLHostnameMismatchException(String message, SSLManager.Certificate certificate, String requestedHostname) {
		super(message, certificate);
		this.certificateHostname = certificate.getHostname();
		this.requestedHostname = requestedHostname;
	}
	
	public SSLHostnameMismatchException(Throwable cause, SSLManager.Certificate certificate, String requestedHostname) {
		super(cause, certificate);
		this.certificateHostname = certificate.getHostname();
		this.requestedHostname = requestedHostname;
	}

    public String getCertificateHostname() {
        return this.certificateHostname;
    }

    public String getRequestedHostname() {
        return this.requestedHostname;
    }

	

	
	
}
