/*
 * Recognizes SRA run accessions in db-xref qualifiers. With no DB or common prefix, a value is
 * accepted only when verifyStringAsSraId passes. The whole unquoted value then becomes the
 * reference placed in the run-browser URL.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

public class SraRunQualifierRecognizer extends QualifierRecognizer {
    public SraRunQualifierRecognizer() {
    }

    @Override
    public String getUrl(String reference) {
        return "https://trace.ncbi.nlm.nih.gov/Traces/index.html?view=run_browser&acc=" + reference + "&display=metadata";
    }

    @Override
    public String getShortName() {
        return "SRA";
    }

    /**
     * @param s the given string
     * @return true if the string is longer than 8 characters and starts with
     *         "ERR", "SRR" or "DRR"
     */
    private static final boolean verifyStringAsSraId(String s) {
        // The length check runs before substring(0, 3), so three characters are always there to
        // take. For example, "SRR1234567" (10 characters) passes, while "SRR12345" (8 characters)
        // and "XRR1234567" fail.
        return !Null.isEmpty(s) && s.length() > 8 && StringTools.equalsAny(s.substring(0, 3), new String[]{"ERR", "SRR", "DRR"});
    }

    @Override
    public List<DbQualifierKey> getRecognizedKeys() {
        return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
    }

    @Override
    public Optional<String> getDbPrefix() {
        return Optional.empty();
    }

    @Override
    public Optional<Predicate<String>> getShortQualifierValidator() {
        // Wraps the static check so that getReferenceFromLongQualifier can accept a bare accession
        // in its validator branch.
        return Optional.of(q -> verifyStringAsSraId(q));
    }
}
