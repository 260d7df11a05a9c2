/*
 * Recognizes SRA run accessions under DB_XREF_ANNOTATION_KEY by their shape alone, since there is
 * no database or common prefix, and links each one to the NCBI SRA run page.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Singletons for reading and writing SRA cross references in annotation qualifiers.
 */
public class SraRunQualifierRecognizer extends QualifierRecognizer  {

    @Override
    public String getUrl(final String dbReference) {
        return "https://trace.ncbi.nlm.nih.gov/Traces/sra/?run=" + dbReference;
    }

    @Override
    public String getShortName() {
        return "SRA";
    }

    /**
     * Requires more than 8 characters and a first three of ERR, SRR or DRR, so "SRR1234567" passes
     * while "SRR123" and "SRX1234567" fail. The length test also keeps substring(0, 3) within
     * range.
     */
    private final static boolean verifyStringAsSraId(final String id) {
        return !Null.isEmpty(id) && id.length() > 8
                && (StringTools.equalsAny(id.substring(0, 3), new String[]{"ERR","SRR","DRR"}));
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
        // An accepted identifier is returned whole as the reference and placed unchanged into the
        // run query parameter by getUrl.
        return Optional.of((shortQualifier) -> {
            return verifyStringAsSraId(shortQualifier);
        });
    }
}
