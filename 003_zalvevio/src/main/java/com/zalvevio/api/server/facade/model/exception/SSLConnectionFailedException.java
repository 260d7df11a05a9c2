/*
 * Reports a failed SSL connection and keeps the SSLManager.Certificate involved so a handler can
 * inspect it. Each constructor takes a certificate, and the unverified-certificate and
 * hostname-mismatch exceptions in this package extend it.
 */
package com.zalvevio.api.server.facade.model.exception;

import com.zalvevio.api.server.facade.impl.service.SSLManager;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

public class SSLConnectionFailedException extends ServiceException {

	/**
	 * Stored as given with no null check, so getCertificate returns null when a null certificate
	 * was passed.
	 */
	private SSLManager.Certificate certificate;

	private static final long serialVersionUID = 3617244419224899005L;

	public SSLConnectionFailedException(String message, Throwable cause, SSLManager.Certificate certificate) {
		super(message, cause);
		this.certificate = certificate;
	}
	
	public SSLConnectionFailedException(String message, SSLManager.Certificate certificate) {
		super(message);
		this.certificate = certificate;
	}
	
	
	public SSLConnectionFailedException(Throwable cause, SSLManager.Certificate certificate) {
		super(cause);
		this.certificate = certificate;
	}

    /**
     * @return the certificate
     */
    public SSLManager.Certificate getCertificate() {
        return this.certificate;
    }
	

}
