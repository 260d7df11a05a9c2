package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * Recognizes and visually links the db_xref qualifier if the value shown is prefixed with "MIM" (typically produced
 * by the format converter for GenBank).
 *
 * This class is designed to be immutable and thread-safe.
 */
public class MimDbQualifierRecognizer extends QualifierRecognizer {

  @Override
  public java.lang.String getUrl(java.lang.String shortQualifierValue) {
    // The value is appended unchanged as the entry path. The "MIM" prefix and the short name are
    // the same string.
    return "https://www.omim.org/entry/" + shortQualifierValue;
  }

  @Override
  public java.lang.String getShortName() {
    return "MIM";
  }

  @Override
  public List<DbQualifierKey> getRecognizedKeys() {
    return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
  }

  @Override
  public Optional<java.lang.String> getDbPrefix() {
    return Optional.of("MIM");
  }


}
