package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * Recognizes and visually links the db_xref qualifier if the value shown is prefixed with "dbProbe" (typically produced
 * by the format converter for GenBank).
 *
 * This class is designed to be immutable and thread-safe.
 */
public class ProbeDbQualifierRecognizer extends QualifierRecognizer {

  @Override
  public java.lang.String getUrl(java.lang.String shortQualifierValue) {
    // The value is passed as a search term, not as a direct record id, so the link opens a result
    // list.
    return "https://www.ncbi.nlm.nih.gov/probe/?term=" + shortQualifierValue;
  }

  @Override
  public java.lang.String getShortName() {
    return "dbProbe";
  }

  @Override
  public List<DbQualifierKey> getRecognizedKeys() {
    return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
  }

  @Override
  public Optional<java.lang.String> getDbPrefix() {
    return Optional.of("dbProbe");
  }


}
