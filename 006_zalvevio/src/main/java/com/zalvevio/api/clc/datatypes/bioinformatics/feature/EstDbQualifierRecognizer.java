/*
 * Builds links for EST IDs that appear under db_xref, using "dbEST" as the database prefix. getUrl
 * appends the reference to a fixed nucleotide EST page address.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * {@link QualifierRecognizer} for EST IDs
 */
public class EstDbQualifierRecognizer extends QualifierRecognizer {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUrl(String reference) {
		return "https://www.ncbi.nlm.nih.gov/nucest/" + reference;
	}

	@Override
	public String getShortName() {
		return "dbEST";
	}

	@Override
	public List<DbQualifierKey> getRecognizedKeys() {
		return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
	}

	@Override
	public Optional<String> getDbPrefix() { return Optional.of("dbEST"); }
}
