/*
 * Maps a db_xref reference with the InterPro prefix to an entry page link. The prefix string
 * matches the short name.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

public class InterProQualifierRecognizer extends QualifierRecognizer {

    @Override
    public String getUrl(String reference) {
        // The reference is appended verbatim as the last path segment.
        return "https://www.ebi.ac.uk/interpro/entry/" + reference;
    }

    @Override
    public String getShortName() {
        return "InterPro";
    }

    @Override
    public List<DbQualifierKey> getRecognizedKeys() {
        return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
    }

    @Override
    public Optional<String> getDbPrefix() {
        return Optional.of("InterPro");
    }
}
