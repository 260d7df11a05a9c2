/*
 * Recognizes RefSeq transcript accessions in transcript-id qualifiers. There is neither a DB
 * prefix nor a common prefix, so a value counts only when the validator accepts it, and then the
 * whole unquoted value becomes the reference.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

public class RefSeqQualifierRecognizer extends QualifierRecognizer {

    @Override
    public String getUrl(String reference) {
        return "https://www.ncbi.nlm.nih.gov/nuccore/" + reference;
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
        // The prefix test is case-sensitive. For example, "NM_001" passes and is linked unchanged,
        // while "nm_001" or "NP_001" yield no reference.
        return Optional.of(
                q -> q.startsWith("NM_") || q.startsWith("XM_") || q.startsWith("XR_") || q.startsWith("NR_"));
    }

}
