/*
 * Recognizes Ensembl IDs under four annotation keys: db_xref, gene_id, transcript_id and exon_id.
 * There is no database prefix, so bare values are judged by a validator held in a static field.
 * That field is shared by every instance and can be swapped at run time through
 * setShortQualifierValidator.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * {@link QualifierRecognizer} for Ensembl  IDs
 */
public class EnsemblDbQualifierRecognizer extends QualifierRecognizer {

    /**
     * By default a value is accepted only if it starts with ENS or FB and is longer than 10
     * characters. For example, "ENSG00000139618" (15 characters) passes, while "ENSG123" fails.
     */
    private static Optional<Predicate<String>> shortQualifierValidator = Optional.of(
            q -> ((q.startsWith("ENS") || q.startsWith("FB")) && (q.length() > 10)));

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUrl(String reference) {
        return "https://www.ensembl.org/id/" + reference;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getShortName() {
        return "ENSEMBL";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DbQualifierKey> getRecognizedKeys() {
        return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY, DbQualifierKey.GENE_ID_ANNOTATION_KEY,
                DbQualifierKey.TRANSCRIPT_ID_ANNOTATION_KEY, DbQualifierKey.EXON_ID_ANNOTATION_KEY);
    }

    @Override
    public Optional<String> getDbPrefix() {
        return Optional.empty();
    }

    @Override
    public Optional<Predicate<String>> getShortQualifierValidator() {
        return shortQualifierValidator;
    }

    /**
     * Replacing the validator affects every instance at once, because getShortQualifierValidator
     * returns this shared static field.
     */
    public static void setShortQualifierValidator(Optional<Predicate<String>> validator) {
        EnsemblDbQualifierRecognizer.shortQualifierValidator = validator;
    }
}
