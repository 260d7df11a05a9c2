/*
 * Checked exception built either by wrapping another exception as its cause or from a message
 * alone.
 */
package com.zalvevio.genomics.base.sra.download;

public final class SraDownloadException extends Exception {
	
	private static final long serialVersionUID = 7223379550739651978L;
	
	public SraDownloadException(Exception e) {
		super(e);
	}
	

	public SraDownloadException(String message) {
		super(message);
	}

}
