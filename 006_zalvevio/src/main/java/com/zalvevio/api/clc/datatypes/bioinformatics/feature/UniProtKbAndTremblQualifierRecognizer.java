/*
 * Describes a second protein database for cross-reference qualifiers in the same shape: matching
 * short name and prefix, only the db-xref key, and a link made by appending the reference to the
 * same entry address that getUniProtUrl builds.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

public class UniProtKbAndTremblQualifierRecognizer extends QualifierRecognizer {

    public UniProtKbAndTremblQualifierRecognizer() {
    }

    @Override
    public String getUrl(String reference) {
        return "https://www.uniprot.org/entry/" + reference;
    }

    @Override
    public String getShortName() {
        return "UniProtKB/TrEMBL";
    }

    @Override
    public List<DbQualifierKey> getRecognizedKeys() {
        return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
    }

    @Override
    public Optional<String> getDbPrefix() {
        return Optional.of("UniProtKB/TrEMBL");
    }
}
