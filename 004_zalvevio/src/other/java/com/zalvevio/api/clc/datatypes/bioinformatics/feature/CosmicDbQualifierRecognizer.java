package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * Recognizes and visually links the db_xref qualifier if the value is prefixed with "COSMIC" (typically produced
 * by the format converter for EMBL)
 *
 * This class is designed to be immutable and thread-safe.
 */
public class CosmicDbQualifierRecognizer extends QualifierRecognizer {

  @Override
  public java.lang.String getUrl(java.lang.String shortQualifierValue) {
    // The value is appended unchanged as the id parameter.
    return "https://cancer.sanger.ac.uk/cosmic/mutation/overview?id=" + shortQualifierValue;
  }

  @Override
  public java.lang.String getShortName() {
    return "COSMIC";
  }

  @Override
  public List<DbQualifierKey> getRecognizedKeys() {
    return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
  }

  @Override
  public Optional<java.lang.String> getDbPrefix() {
    // The db prefix "COSMIC" and the common prefix "COSM" are separate values. Changing one does
    // not change the other.
    return Optional.of("COSMIC");
  }

  @Override
  public Optional<java.lang.String> getCommonPrefix() {
    return Optional.of("COSM");
  }

}
