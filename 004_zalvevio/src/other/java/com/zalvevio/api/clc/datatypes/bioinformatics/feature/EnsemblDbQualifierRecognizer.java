package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Recognizes and visually links Ensembl identifiers (values starting with "ENS" or "FB" and longer than ten
 * characters) in the db_xref, gene_id, transcript_id and exon_id qualifiers.
 *
 * This class is designed to be immutable and thread-safe.
 */
public class EnsemblDbQualifierRecognizer extends QualifierRecognizer {

  @Override
  public java.lang.String getUrl(java.lang.String shortQualifierValue) {
    return "http://www.ensembl.org/id/" + shortQualifierValue;
  }

  @Override
  public java.lang.String getShortName() {
    return "ENSEMBL";
  }

  @Override
  public List<DbQualifierKey> getRecognizedKeys() {
    return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY, DbQualifierKey.GENE_ID_ANNOTATION_KEY,
    DbQualifierKey.TRANSCRIPT_ID_ANNOTATION_KEY, DbQualifierKey.EXON_ID_ANNOTATION_KEY);
  }

  @Override
  public Optional<java.lang.String> getDbPrefix() {
    // There is no db prefix, so the validator alone selects values, across all four recognized
    // keys.
    return Optional.empty();
  }

  @Override
  public Optional<Predicate<java.lang.String>> getShortQualifierValidator() {
    // Both conditions are needed. "ENSG00000139618" (15 chars) passes, while "ENSG123" (7 chars)
    // fails on length.
    return Optional.of((java.lang.String ref) -> (ref.startsWith("ENS") || ref.startsWith("FB")) && ref.length() > 10);
  }
}
