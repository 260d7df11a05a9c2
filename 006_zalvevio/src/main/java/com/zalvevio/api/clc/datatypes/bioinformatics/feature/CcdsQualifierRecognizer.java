/*
 * Builds links for CCDS IDs that appear under the db_xref annotation key, using "CCDS" as the
 * database prefix. getUrl wraps the reference in a fixed browse request.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * {@link QualifierRecognizer} for CCDS IDs
 */
public class CcdsQualifierRecognizer extends QualifierRecognizer {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUrl(String reference) {
		// The reference becomes the DATA parameter, and the organism and build parameters around
		// it are fixed.
		return  "https://www.ncbi.nlm.nih.gov/CCDS/CcdsBrowse.cgi?REQUEST=CCDS" +
				"&DATA=" + reference + "&ORGANISM=0&BUILDS=ALLBUILDS";
	}

	@Override
	public String getShortName() {
		return "CCDS";
	}

	@Override
	public List<DbQualifierKey> getRecognizedKeys() {
		return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
	}

	@Override
	public Optional<String> getDbPrefix() {
		return Optional.of("CCDS");
	}
}
