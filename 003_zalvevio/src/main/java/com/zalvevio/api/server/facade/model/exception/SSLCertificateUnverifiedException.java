/*
 * Marks an SSL connection failure with an unverified certificate; it adds no state and passes the
 * message, cause and certificate straight to SSLConnectionFailedException, so getCertificate
 * returns that certificate.
 */
package com.zalvevio.api.server.facade.model.exception;

import com.zalvevio.api.server.facade.impl.service.SSLManager;

public class SSLCertificateUnverifiedException extends SSLConnectionFailedException {

	private static final long serialVersionUID = -2214500760409540893L;

	public SSLCertificateUnverifiedException(String message, Throwable cause, SSLManager.Certificate certificate) {
		super(message, cause, certificate);
	}

	public SSLCertificateUnverifiedException(String message, SSLManager.Certificate certificate) {
		super(message, certificate);
	}

	public SSLCertificateUnverifiedException(Throwable cause, SSLManager.Certificate certificate) {
		super(cause, certificate);
	}

}
