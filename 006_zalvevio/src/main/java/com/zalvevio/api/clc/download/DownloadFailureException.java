/*
 * Concrete DownloadException for failed downloads; it passes its message, status and optional
 * cause straight to the base constructors.
 */
package com.zalvevio.api.clc.download;

public class DownloadFailureException extends DownloadException {

	private static final long serialVersionUID = 1L;

	public DownloadFailureException(final String description, final DownloadStatus status) {
		super(description, status);
	}

	public DownloadFailureException(final String description, final DownloadStatus status, final Throwable e) {
		super(description, status, e);
	}

}
