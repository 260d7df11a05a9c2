/*
 * Signals that an input object has no metadata row; handlers of MetadataValueException also catch
 * it.
 */
package com.zalvevio.progene.base.workflow.metadata;

public class NoAssociatedMetadataException extends MetadataValueException {
	private static final long serialVersionUID = 1L;

	public NoAssociatedMetadataException(String message) {
		super(message);
	}
}
