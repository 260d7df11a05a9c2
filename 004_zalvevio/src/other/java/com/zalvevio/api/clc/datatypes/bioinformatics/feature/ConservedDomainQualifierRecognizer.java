package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * Recognizes and visually links the db_xref qualifier if the value is prefixed with "CDD" (typically produced
 * by the format converter for GenBank).
 *
 * This class is designed to be immutable and thread-safe.
 */
public class ConservedDomainQualifierRecognizer extends QualifierRecognizer {

  @Override
  public java.lang.String getUrl(java.lang.String shortQualifierValue) {
    // The value is used as the uid parameter, appended without encoding. The "CDD" prefix and the
    // short name are the same string.
    return "https://www.ncbi.nlm.nih.gov/Structure/cdd/cddsrv.cgi?uid=" + shortQualifierValue;
  }

  @Override
  public java.lang.String getShortName() {
    return "CDD";
  }

  @Override
  public List<DbQualifierKey> getRecognizedKeys() {
    return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
  }

  @Override
  public Optional<java.lang.String> getDbPrefix() {
    return Optional.of("CDD");
  }


}
