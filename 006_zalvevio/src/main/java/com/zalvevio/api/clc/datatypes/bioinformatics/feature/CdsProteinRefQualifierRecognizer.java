/*
 * Recognizes protein IDs under the protein_id annotation key and links them to the protein page.
 * There is no database prefix, so getShortQualifierValidator decides from the bare value's shape
 * alone whether it is a protein ID.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * {@link QualifierRecognizer} for protein
 */
public final class CdsProteinRefQualifierRecognizer extends QualifierRecognizer {
	/**
	 * There are two accepted forms: three letters, five digits and a version (such as
	 * "AAA12345.1"), or NP_/XP_ followed by digits and a version (such as "NP_000537.3").
	 */
	private static final Pattern NCBI_PROTEIN_ID_PATTERN = Pattern.compile(
			"(\\p{Alpha}{3}\\d{5}\\.\\d+)|((NP|XP)_\\d+\\.\\d+)");

	@Override
	public String getUrl(String reference) {
		return getGenbankProteinUrl(reference);
	}

	@Override
	public String getShortName() {
		return "Protein id";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<DbQualifierKey> getRecognizedKeys() {
		return List.of(DbQualifierKey.PROTEIN_ID_ANNOTATION_KEY);
	}

	@Override
	public Optional<String> getDbPrefix() { return Optional.empty(); }

	@Override
	public Optional<Predicate<String>> getShortQualifierValidator() {
		// matches() tests the whole string, so a value with no version suffix, such as
		// "NP_000537", is rejected.
		return Optional.of(q -> NCBI_PROTEIN_ID_PATTERN.matcher(q).matches());
	}

	/**
	 * This is public and static so that GiQualifierRecognizer can build the same protein page
	 * link.
	 */
	public static String getGenbankProteinUrl(String reference) {
		return "https://www.ncbi.nlm.nih.gov/protein/" + reference;
	}

}
