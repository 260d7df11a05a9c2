/*
 * Describes one protein database for cross-reference qualifiers: short name and prefix share the
 * same text, and only the db-xref annotation key is handled. getUrl delegates to the static
 * getUniProtUrl, so callers can build an entry link without an instance.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

public class UniProtKbAndSwissProtQualifierRecognizer extends QualifierRecognizer {

    @Override
    public String getUrl(String reference) {
        return getUniProtUrl(reference);
    }

    @Override
    public String getShortName() {
        return "UniProtKB/Swiss-Prot";
    }

    @Override
    public List<DbQualifierKey> getRecognizedKeys() {
        return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
    }

    @Override
    public Optional<String> getDbPrefix() {
        return Optional.of("UniProtKB/Swiss-Prot");
    }

    public static String getUniProtUrl(final String reference) {
        return "https://www.uniprot.org/entry/" + reference;
    }
}
