/*
 * Maps a db_xref reference with the dbProbe prefix to a probe search link. The short name and
 * prefix are the same string.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

public class ProbeDbQualifierRecognizer extends QualifierRecognizer {

    @Override
    public String getUrl(String reference) {
        // The reference becomes the search term unchanged, so the link opens a search rather than
        // a single record.
        return "https://www.ncbi.nlm.nih.gov/probe/?term=" + reference;
    }

    @Override
    public String getShortName() {
        return "dbProbe";
    }

    @Override
    public List<DbQualifierKey> getRecognizedKeys() {
        return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
    }

    @Override
    public Optional<String> getDbPrefix() {
        return Optional.of("dbProbe");
    }
}
