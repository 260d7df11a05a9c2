/*
 * Recognizes dbSNP cross-references in db-xref qualifiers. The stored reference is the bare number
 * without "rs", which getUrl adds back.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

public class SnpDbQualifierRecognizer extends QualifierRecognizer {
    @Override
    public String getUrl(String reference) {
        return "https://www.ncbi.nlm.nih.gov/snp/rs" + reference;
    }

    @Override
    public String getShortName() {
        return "dbSNP";
    }

    @Override
    public List<DbQualifierKey> getRecognizedKeys() {
        return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
    }

    @Override
    public Optional<String> getDbPrefix() {
        // "dbSNP:123" is cut after the prefix and one separator character, giving "123", which is
        // linked as .../snp/rs123.
        return Optional.of("dbSNP");
    }

    @Override
    public Optional<String> getCommonPrefix() {
        // A bare "rs123" becomes "123" through the common-prefix branch, and the short qualifier
        // form restores "rs123".
        return Optional.of("rs");
    }
}
