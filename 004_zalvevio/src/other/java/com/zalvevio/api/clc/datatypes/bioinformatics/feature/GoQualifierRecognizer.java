package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * Recognizes and visually links the GO-term qualifier if the value is prefixed with "GO:".
 * An example is "GO-terms=GO:0009986". The initial "GO:" is stripped off the value for the URL.
 *
 * This class is designed to be immutable and thread-safe.
 */
public class GoQualifierRecognizer extends QualifierRecognizer {

  @Override
  public java.lang.String getUrl(java.lang.String shortQualifierValue) {
    java.lang.String strippedValue = shortQualifierValue;
    // "GO:0009986" and "0009986" both give a link ending in "GO:0009986", because the prefix is
    // put back. A null value ends in "GO:null".
    if (strippedValue != null && strippedValue.startsWith("GO:")) {
      strippedValue = strippedValue.substring(3);
    }
    return "http://amigo.geneontology.org/amigo/term/GO:" + strippedValue;
  }

  @Override
  public java.lang.String getShortName() {
    return "GO-terms";
  }

  @Override
  public List<DbQualifierKey> getRecognizedKeys() {
    return List.of(DbQualifierKey.GO_TERMS_ANNOTATION_KEY);
  }

  /**
   * Get the db-prefix.
   *
   * @return an Optional of "GO".
   */
  @Override
  public Optional<java.lang.String> getDbPrefix() {
    // The prefix "GO" differs from the short name "GO-terms" and from the key string.
    return Optional.of("GO");
  }

}
