/*
 * Checked exception for failures while building or checking a feature lookup.
 */
package com.zalvevio.api.genomics.base.rnaseq.feature;

public class FeatureLookupProviderException extends Exception {

	private static final long serialVersionUID = 1L;

	public FeatureLookupProviderException(String message, Throwable cause) {
		super(message, cause);
	}

	public FeatureLookupProviderException(String message) {
		super(message);
	}

}
