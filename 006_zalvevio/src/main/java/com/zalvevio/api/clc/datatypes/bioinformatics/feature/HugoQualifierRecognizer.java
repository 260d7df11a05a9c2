/*
 * Turns an HGNC cross-reference into a gene symbol report link. It declares that it handles the
 * db_xref key under the prefix HGNC, and supplies a short-form check that accepts only values
 * already carrying "HGNC:".
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

public class HugoQualifierRecognizer extends QualifierRecognizer {

    @Override
    public String getUrl(String reference) {
        final String prefix = "HGNC:";
        String qualifiedReference;
        // StringUtils.startsWith returns false for null, so a null reference yields "HGNC:null".
        // Both "HGNC:5" and "5" end in the same "HGNC:5" suffix.
        if (StringUtils.startsWith(reference, prefix)) {
            qualifiedReference = reference;
        } else {
            qualifiedReference = prefix + reference;
        }
        return "https://www.genenames.org/data/gene-symbol-report/#!/hgnc_id/" + qualifiedReference;
    }

    @Override
    public String getShortName() {
        return "HGNC";
    }

    @Override
    public List<DbQualifierKey> getRecognizedKeys() {
        return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
    }

    @Override
    public Optional<String> getDbPrefix() {
        return Optional.of("HGNC");
    }

    @Override
    public Optional<Predicate<String>> getShortQualifierValidator() {
        // This check is case sensitive and adds no prefix, unlike getUrl. "HGNC:5" passes;
        // "hgnc:5" and "5" fail.
        return Optional.of(q -> q.startsWith("HGNC:"));
    }
}
