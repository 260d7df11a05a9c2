/*
 * Unchecked exception for metadata table suppliers failing for technical rather than user reasons;
 * MetadataTableSupplierUserException extends it for failures needing user action.
 */
package com.zalvevio.api.clc.workflow.metadata;

public class MetadataTableSupplierException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MetadataTableSupplierException(String message, Throwable cause) {
		super(message, cause);
	}

	public MetadataTableSupplierException(String message) {
		super(message);
	}

	public MetadataTableSupplierException(Throwable cause) {
		super(cause);
	}

}
