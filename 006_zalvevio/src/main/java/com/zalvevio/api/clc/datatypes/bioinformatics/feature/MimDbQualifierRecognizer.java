/*
 * Maps a db_xref reference with the MIM prefix to an entry page link. The short name and prefix
 * are the same string.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

public class MimDbQualifierRecognizer extends QualifierRecognizer {

    @Override
    public String getUrl(String reference) {
        // No short-form validator is overridden here, so references are not checked for shape.
        return "https://www.omim.org/entry/" + reference;
    }

    @Override
    public String getShortName() {
        return "MIM";
    }

    @Override
    public List<DbQualifierKey> getRecognizedKeys() {
        return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
    }

    @Override
    public Optional<String> getDbPrefix() {
        return Optional.of("MIM");
    }
}
