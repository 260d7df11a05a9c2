package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * Recognizes and visually links the db_xref qualifier if the value is prefixed with "HGNC" (typically produced
 * by the format converter for EMBL).
 *
 * This class is designed to be immutable and thread-safe.
 */
public class HugoQualifierRecognizer extends QualifierRecognizer {

  @Override
  public java.lang.String getUrl(java.lang.String shortQualifierValue) {
    // "HGNC:" is fixed in the link, so only the part after it is appended. For example, value
    // "1100" ends in "HGNC:1100".
    return "https://www.genenames.org/data/gene-symbol-report/#!/hgnc_id/HGNC:" + shortQualifierValue;
  }

  @Override
  public java.lang.String getShortName() {
    return "HGNC";
  }

  @Override
  public List<DbQualifierKey> getRecognizedKeys() {
    return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
  }

  @Override
  public Optional<java.lang.String> getDbPrefix() {
    return Optional.of("HGNC");
  }


}
