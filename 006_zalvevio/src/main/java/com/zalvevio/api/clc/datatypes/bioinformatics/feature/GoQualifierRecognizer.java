/*
 * Links GO terms found under the GO-terms annotation key, using "GO" as the database prefix.
 * getUrl normalizes the reference so that references with and without the "GO:" prefix produce the
 * same link.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * {@link QualifierRecognizer} for GO qualifiers
 */
public class GoQualifierRecognizer extends QualifierRecognizer {
	public static final String GO_URL_PREFIX = "https://amigo.geneontology.org/amigo/term/";
	public static final String GO_SHORT_NAME = "GO-terms";
	public static final String GO_PREFIX = "GO:";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUrl(String reference) {
		// For example, "GO:0008150" is reduced to "0008150", and a reference that is already bare
		// is left as it is.
		if (reference != null && reference.startsWith(GO_PREFIX)) {
			// strip the "GO:"-prefix, it is added back below
			reference = reference.substring(GO_PREFIX.length());
		}
		// Both forms from the example above give GO_URL_PREFIX + "GO:0008150". A null reference
		// skips the strip step and is joined as the text "null".
		return GO_URL_PREFIX + GO_PREFIX + reference;
	}

	@Override
	public String getShortName() {
		return GO_SHORT_NAME;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<DbQualifierKey> getRecognizedKeys() {
		return List.of(DbQualifierKey.GO_TERMS_ANNOTATION_KEY);
	}

	@Override
	public Optional<String> getDbPrefix() {
		return Optional.of("GO");
	}
}
