/*
 * Recognizes COSMIC IDs under db_xref. getUrl and referenceToCompleteId both switch on a
 * case-insensitive COS or COSM start, and the static validator accepts values in the COSV, COSM or
 * COSN form.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * {@link QualifierRecognizer} for COSMIC IDs
 * See https://cancer.sanger.ac.uk/cosmic
 */
public class CosmicDbQualifierRecognizer extends QualifierRecognizer {
	/**
	 * COS is matched in any case, then one of V, M or N, then zero or more digits. Because
	 * matches() requires a full match, "cosm123" and even "COSM" pass, but "COSM12a" fails.
	 */
	private static final Pattern COSMIC_ID_PATTERN = Pattern.compile("[Cc][Oo][Ss][VvMmNn][0-9]*");

	@Override
	public String getUrl(String reference) {
		if (reference == null) {
			return "https://cancer.sanger.ac.uk/cosmic/search?q=";
		}
		// COSM is tested before COS because COSM also starts with COS. For example, "cosm476"
		// links to the overview page with id "476", "COSV9" goes to the search page in full, and a
		// bare "476" goes to the overview page unchanged.
		if (reference.toUpperCase().startsWith("COSM")) {
			return "https://cancer.sanger.ac.uk/cosmic/mutation/overview?id=" + reference.substring(4);
		}
		else if (reference.toUpperCase().startsWith("COS")) {
			return "https://cancer.sanger.ac.uk/cosmic/search?q=" + reference;
		}
		else {
			return "https://cancer.sanger.ac.uk/cosmic/mutation/overview?id=" + reference;
		}
	}

	/**
	 * This restores the COSM prefix on bare numbers, so "476" becomes "COSM476", while any value
	 * starting with COS in any case is kept as is. A null reference gives an empty string.
	 */
	public static String referenceToCompleteId(String reference) {
		if (reference == null) {
			return "";
		}

		if (reference.toUpperCase().startsWith("COS")) {
			return reference;
		} else {
			return "COSM" + reference;
		}
	}

	@Override
	public String getShortName() {
		return "COSMIC";
	}

	@Override
	public List<DbQualifierKey> getRecognizedKeys() {
		return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
	}

	@Override
	public Optional<String> getDbPrefix() { return Optional.of("COSMIC"); }


	@Override
	public Optional<Predicate<String>> getShortQualifierValidator() {
		return Optional.of(q -> COSMIC_ID_PATTERN.matcher(q).matches());
	}
}
