/*
 * Describes the taxonomy database for cross-reference qualifiers through public constants, so
 * other code can read the prefix, short name and recognized db-xref key without an instance.
 * getUrl appends the reference as is to a fixed browser query address.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

public class TaxonDbQualifierRecognizer extends QualifierRecognizer {

    public static final String DB_PREFIX = "taxon";
    public static final String SHORT_NAME = "taxon";
    public static final DbQualifierKey RECOGNIZED_KEY = DbQualifierKey.DB_XREF_ANNOTATION_KEY;

    @Override
    public String getUrl(final String reference) {
        return "https://www.ncbi.nlm.nih.gov/Taxonomy/Browser/wwwtax.cgi?id=" + reference;
    }

    @Override
    public String getShortName() {
        return SHORT_NAME;
    }

    @Override
    public List<DbQualifierKey> getRecognizedKeys() {
        return List.of(RECOGNIZED_KEY);
    }

    @Override
    public Optional<String> getDbPrefix() {
        return Optional.of(DB_PREFIX);
    }
}
