/*
 * Exposes a single URL getter whose lookup can fail with a checked exception.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.uiparagraphs;

public interface ClcObjectViewModel {
	String getClcUrl() throws UrlCouldNotBeResolvedException;
}
