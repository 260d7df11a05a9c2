/*
 * Builds links for CDD domain IDs that appear under the db_xref annotation key, using "CDD" as the
 * database prefix. getUrl appends the reference to a fixed domain lookup address.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * {@link QualifierRecognizer} for CDD domain IDs
 */
public class ConservedDomainQualifierRecognizer extends QualifierRecognizer {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUrl(String reference) {
		return "https://www.ncbi.nlm.nih.gov/Structure/cdd/cddsrv.cgi?uid=" + reference;
	}

	@Override
	public String getShortName() {
		return "CDD";
	}

	@Override
	public List<DbQualifierKey> getRecognizedKeys() {
		return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
	}

	@Override
	public Optional<String> getDbPrefix() { return Optional.of("CDD"); }
}
