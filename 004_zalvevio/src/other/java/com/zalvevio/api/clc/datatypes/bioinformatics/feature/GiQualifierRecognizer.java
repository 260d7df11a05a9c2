package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * Recognizes and visually links the db_xref qualifier if the value is prefixed with "GI" (typically produced
 * by the format converter for EMBL).
 *
 * GI identifiers are assigned to each sequence record processed by NCBI, including nucleotide sequences and their
 * corresponding protein translations.
 *
 * This class is designed to be immutable and thread-safe.
 */
public class GiQualifierRecognizer extends QualifierRecognizer {

  @Override
  public java.lang.String getUrl(java.lang.String shortQualifierValue) {
    // This is the same protein page used for protein_id values. The GI value is appended
    // unchanged, and the prefix equals the short name "GI".
    return "https://www.ncbi.nlm.nih.gov/protein/" + shortQualifierValue;
  }

  @Override
  public java.lang.String getShortName() {
    return "GI";
  }

  @Override
  public List<DbQualifierKey> getRecognizedKeys() {
    return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
  }

  @Override
  public Optional<java.lang.String> getDbPrefix() {
    return Optional.of("GI");
  }


}
