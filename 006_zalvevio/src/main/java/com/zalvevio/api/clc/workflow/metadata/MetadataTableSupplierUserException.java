package com.zalvevio.api.clc.workflow.metadata;

/**
 * Thrown by implementations of {@link MetadataTableSupplier} when action needs to be taken by the user in order to provide a
 * {@link com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable}.
 */
public class MetadataTableSupplierUserException extends MetadataTableSupplierException {

	private static final long serialVersionUID = 1L;

	/**
	 * Handlers for MetadataTableSupplierException also receive these unless they catch this
	 * subtype first.
	 */
	public MetadataTableSupplierUserException(String message, Throwable cause) {
		super(message, cause);
	}

	public MetadataTableSupplierUserException(String message) {
		super(message);
	}

	public MetadataTableSupplierUserException(Throwable cause) {
		super(cause);
	}

}
