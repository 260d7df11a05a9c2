/*
 * Builds links for GI references under db_xref with the "GI" prefix. The link is produced by the
 * shared protein page helper in CdsProteinRefQualifierRecognizer.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * {@link QualifierRecognizer} for NCBI GenBank IDs (dbXrefs)
 */
public class GiQualifierRecognizer extends QualifierRecognizer {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUrl(String reference) {
		// Reusing the helper keeps GI links and protein_id links pointing to the same page.
		return CdsProteinRefQualifierRecognizer.getGenbankProteinUrl(reference);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getShortName() {
		return "GI";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<DbQualifierKey> getRecognizedKeys() {
		return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
	}

	@Override
	public Optional<String> getDbPrefix() {
		return Optional.of("GI");
	}
}
