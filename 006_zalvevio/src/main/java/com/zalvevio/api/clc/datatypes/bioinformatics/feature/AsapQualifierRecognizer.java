/*
 * Builds links for ASAP feature IDs that appear under the db_xref annotation key. getUrl appends
 * the reference to a fixed feature-info page address, and getDbPrefix supplies "ASAP" as the
 * database prefix.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * {@link QualifierRecognizer} for ASAP IDs
 */
public class AsapQualifierRecognizer extends QualifierRecognizer {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUrl(String reference) {
		// The reference is appended exactly as given, with no encoding or trimming.
		return "http://asap.ahabs.wisc.edu/asap/feature_info.php?FeatureID=" + reference;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getShortName() {
		return "ASAP";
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
		return Optional.of("ASAP");
	}
}
