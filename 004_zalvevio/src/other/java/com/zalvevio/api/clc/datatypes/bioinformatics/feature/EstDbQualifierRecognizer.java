package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * Recognizes and visually links the db_xref qualifier if the value shown is prefixed with "dbEST" (typically produced
 * by the format converter for GenBank).
 *
 * This class is designed to be immutable and thread-safe.
 */
public class EstDbQualifierRecognizer extends QualifierRecognizer {

  @Override
  public java.lang.String getUrl(java.lang.String shortQualifierValue) {
    // The value is appended unchanged to the path. The prefix "dbEST" is mixed case and is kept
    // exactly as written.
    return "https://www.ncbi.nlm.nih.gov/nucest/" + shortQualifierValue;
  }

  @Override
  public java.lang.String getShortName() {
    return "dbEST";
  }

  @Override
  public List<DbQualifierKey> getRecognizedKeys() {
    return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
  }

  @Override
  public Optional<java.lang.String> getDbPrefix() {
    return Optional.of("dbEST");
  }


}
