package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * Recognizes and visually links the db_xref qualifier if the value is prefixed with "InterPro" (typically produced
 * by the format converter for GenBank)
 *
 * This class is designed to be immutable and thread-safe.
 */
public class InterProQualifierRecognizer extends QualifierRecognizer {

  @Override
  public java.lang.String getUrl(java.lang.String shortQualifierValue) {
    // The value is appended unchanged as the entry path. The "InterPro" prefix and the short name
    // are the same string.
    return "http://www.ebi.ac.uk/interpro/entry/" + shortQualifierValue;
  }

  @Override
  public java.lang.String getShortName() {
    return "InterPro";
  }

  @Override
  public List<DbQualifierKey> getRecognizedKeys() {
    return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
  }

  @Override
  public Optional<java.lang.String> getDbPrefix() {
    return Optional.of("InterPro");
  }
}
