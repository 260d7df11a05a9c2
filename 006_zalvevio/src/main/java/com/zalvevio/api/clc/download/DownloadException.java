/*
 * Unchecked base exception for download errors that carries a DownloadStatus, readable through
 * getStatus, alongside the message and an optional cause.
 */
package com.zalvevio.api.clc.download;

public abstract class DownloadException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private DownloadStatus status;

	public DownloadException(final String description, final DownloadStatus status, final Throwable cause) {
		super(description, cause);
		this.status=status;
	}
	public DownloadException(final String description, final DownloadStatus status) {
		super(description);
		this.status = status;
	}
	public DownloadStatus getStatus(){
		return status;
	}
}
