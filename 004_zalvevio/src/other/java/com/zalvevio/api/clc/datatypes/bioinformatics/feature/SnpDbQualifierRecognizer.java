/*
 * Recognizes dbSNP identifiers under DB_XREF_ANNOTATION_KEY, written either "dbSNP:123" or
 * "rs123". Both are reduced to the number, and "rs" is added back when building the URL.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * Singletons for reading and writing dbSNP cross references in annotation qualifiers.
 */
public class SnpDbQualifierRecognizer extends QualifierRecognizer {

    @Override
    public String getUrl(String dbReference) {
        // dbReference is the bare number because the common prefix "rs" was stripped while
        // reading, so "123" links to snp/rs123.
        return "https://www.ncbi.nlm.nih.gov/snp/rs" + dbReference;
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
        return Optional.of("dbSNP");
    }

    @Override
    public Optional<String> getCommonPrefix() {
        return Optional.of("rs");
    }
}
