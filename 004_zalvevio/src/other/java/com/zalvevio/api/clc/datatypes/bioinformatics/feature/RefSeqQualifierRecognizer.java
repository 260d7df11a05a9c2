/*
 * Recognizes RefSeq transcript accessions stored under the transcript-id qualifier key and links
 * them to NCBI nuccore pages.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Singletons for reading and writing RefSeq cross references in annotation qualifiers.
 */
public class RefSeqQualifierRecognizer extends QualifierRecognizer {

    @Override
    public String getUrl(String dbReference) {
        return "https://www.ncbi.nlm.nih.gov/nuccore/" + dbReference;
    }

    @Override
    public String getShortName() {
        return "RefSeq";
    }

    @Override
    public List<DbQualifierKey> getRecognizedKeys() {
        return List.of(DbQualifierKey.TRANSCRIPT_ID_ANNOTATION_KEY);
    }

    @Override
    public Optional<String> getDbPrefix() {
        return Optional.empty();
    }

    @Override
    public Optional<Predicate<String>> getShortQualifierValidator() {
        // With no database or common prefix, this validator is the only route. A value starting
        // with NM_, XM_, XR_ or NR_ is kept whole, version included, so "NM_000546.6" links to
        // nuccore/NM_000546.6, while an NP_ value is not recognized.
        return Optional.of((shortQualifier) -> {
            return shortQualifier.startsWith("NM_") || shortQualifier.startsWith("XM_") || shortQualifier.startsWith("XR_") || shortQualifier.startsWith("NR_");
        });
    }
}
