/*
 * Builds GeneCards links for references found under db_xref with the "GeneCards" prefix. getUrl
 * picks a keyword search or a gene card page depending on the form of the reference.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * {@link QualifierRecognizer} for genes/products
 * See: https://www.genecards.org
 */
public class GeneCardsQualifierRecognizer extends QualifierRecognizer {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUrl(String reference) {
		// The check is case-sensitive. "ENSG0001" goes to the keyword search, while a gene symbol
		// such as "TP53" opens the card page directly.
		if (reference.startsWith("ENS")) {
			// If Ensembl ID
			return "https://www.genecards.org/index.php?path=/Search/keyword/" + reference;
		} else {
			// if symbol
			return "https://www.genecards.org/cgi-bin/carddisp.pl?gene=" + reference;
		}
	}

	@Override
	public String getShortName() {
		return "Gene Cards";
	}

	@Override
	public List<DbQualifierKey> getRecognizedKeys() {
		return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
	}

	@Override
	public Optional<String> getDbPrefix() {
		return Optional.of("GeneCards");
	}
}
