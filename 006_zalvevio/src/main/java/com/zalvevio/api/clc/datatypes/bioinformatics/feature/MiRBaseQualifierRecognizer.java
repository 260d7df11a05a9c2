/*
 * Maps miRBase identifiers to hairpin pages. Unlike the db_xref recognizers, it uses its own
 * annotation key with no database prefix and validates identifiers by shape.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

public class MiRBaseQualifierRecognizer extends QualifierRecognizer {

    @Override
    public String getUrl(String reference) {
        return "https://mirbase.org/hairpin/" + reference;
    }

    @Override
    public String getShortName() {
        return "miRBase";
    }

    @Override
    public List<DbQualifierKey> getRecognizedKeys() {
        return List.of(DbQualifierKey.MIRBASE_ANNOTATION_KEY);
    }

    @Override
    public Optional<String> getDbPrefix() {
        // With no prefix, the bare value under the miRBase key is the whole reference.
        return Optional.empty();
    }

    @Override
    public Optional<Predicate<String>> getShortQualifierValidator() {
        // "MI0000001" has nine characters and passes; "MI00001" fails on length alone.
        return Optional.of(q -> q.startsWith("MI") && q.length() == 9);
    }
}
