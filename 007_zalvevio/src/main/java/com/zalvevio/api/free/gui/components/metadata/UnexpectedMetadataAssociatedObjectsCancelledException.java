package com.zalvevio.api.free.gui.components.metadata;

/**
 * Thrown when a {@link MetadataAssociatedObjectsCancelledException} is thrown but not expected
 */
public class UnexpectedMetadataAssociatedObjectsCancelledException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	public UnexpectedMetadataAssociatedObjectsCancelledException(MetadataAssociatedObjectsCancelledException cause) {
		super(cause);
	}
}
