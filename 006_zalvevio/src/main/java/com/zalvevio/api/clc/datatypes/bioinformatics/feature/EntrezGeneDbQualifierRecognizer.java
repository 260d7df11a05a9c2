/*
 * Builds links for EntrezGene IDs that appear under db_xref, using "GeneID" as the database
 * prefix. getUrl puts the reference into a fixed full-report query.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * {@link QualifierRecognizer} for EntrezGene IDs
 */
public class EntrezGeneDbQualifierRecognizer extends QualifierRecognizer {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUrl(String reference) {
		// The reference is appended as the list_uids parameter, and the other query parameters are
		// fixed.
		return "https://www.ncbi.nlm.nih.gov/entrez/query.fcgi?db=gene&cmd=Retrieve&" +
				"dopt=full_report&list_uids=" + reference;
	}

	@Override
	public String getShortName() {
		return "GeneID";
	}

	@Override
	public List<DbQualifierKey> getRecognizedKeys() {
		return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
	}

	@Override
	public Optional<String> getDbPrefix() { return Optional.of("GeneID"); }

}
