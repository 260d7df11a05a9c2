/*
 * Describes one database for cross-reference qualifiers: it reports the same text as short name
 * and prefix, handles only the db-xref annotation key, and forms a link by appending the reference
 * as is to a fixed query address.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

public class StsDbQualifierRecognizer extends QualifierRecognizer {

    public StsDbQualifierRecognizer() {
    }

    @Override
    public String getUrl(final String reference) {
        return "https://www.ncbi.nlm.nih.gov/genome/sts/sts.cgi?uid=" + reference;
    }

    @Override
    public String getShortName() {
        return "UniSTS";
    }

    @Override
    public List<DbQualifierKey> getRecognizedKeys() {
        return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
    }

    @Override
    public Optional<String> getDbPrefix() {
        return Optional.of("UniSTS");
    }
}
