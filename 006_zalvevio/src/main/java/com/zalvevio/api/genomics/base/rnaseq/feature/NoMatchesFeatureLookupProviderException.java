/*
 * Thrown when none of the given ids or names resolves to a feature.
 */
package com.zalvevio.api.genomics.base.rnaseq.feature;

public class NoMatchesFeatureLookupProviderException extends FeatureLookupProviderException {

	private static final long serialVersionUID = 1L;

	public NoMatchesFeatureLookupProviderException(String message) {
		super(message);
	}

}
