/*
 * A checked exception for failed item downloads, carrying a message, a cause, or both through
 * three constructors that forward to Exception.
 */
package com.zalvevio.genomics.base.referencedata.download;

/**
 * Indicates that downloading failed
 *
 */
public class ReferenceDataItemDownloadException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReferenceDataItemDownloadException(String message, Throwable cause) {
		super(message, cause);
	}

	public ReferenceDataItemDownloadException(String message) {
		super(message);
	}

	public ReferenceDataItemDownloadException(Throwable cause) {
		super(cause);
	}

}
