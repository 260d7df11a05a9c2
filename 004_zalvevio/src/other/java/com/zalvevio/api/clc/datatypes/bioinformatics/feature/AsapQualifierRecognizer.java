package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * Recognizes and visually links the db_xref qualifier if the value shown is prefixed with "ASAP" (typically produced
 * by the format converter for GenBank).
 *
 * This class is designed to be immutable and thread-safe.
 */
public class AsapQualifierRecognizer extends QualifierRecognizer {

  @Override
  public java.lang.String getUrl(java.lang.String shortQualifierValue) {
    // The value is appended as is, with no URL encoding. Per the class comment, only db_xref
    // values carrying the "ASAP" prefix reach this recognizer.
    return "http://asap.ahabs.wisc.edu/asap/feature_info.php?FeatureID=" + shortQualifierValue;
  }

  @Override
  public java.lang.String getShortName() {
    return "ASAP";
  }

  @Override
  public List<DbQualifierKey> getRecognizedKeys() {
    return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
  }

  @Override
  public Optional<java.lang.String> getDbPrefix() {
    return Optional.of("ASAP");
  }


}
