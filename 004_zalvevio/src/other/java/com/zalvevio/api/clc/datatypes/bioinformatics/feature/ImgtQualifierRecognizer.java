package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * Recognizes and visually links the db_xref qualifier if the value is prefixed with "IMGT/GENE-DB" (typically produced
 * by the format converter for GenBank).
 *
 * This class is designed to be immutable and thread-safe.
 */
public class ImgtQualifierRecognizer extends QualifierRecognizer {

  @Override
  public java.lang.String getUrl(java.lang.String shortQualifierValue) {
    // The species parameter is fixed to Homo sapiens, whatever organism the feature comes from.
    return "http://www.imgt.org/IMGT_GENE-DB/GENElect?query=2+" + shortQualifierValue + "&species=Homo+sapiens";
  }

  @Override
  public java.lang.String getShortName() {
    return "IMGT/GENE-DB";
  }

  @Override
  public List<DbQualifierKey> getRecognizedKeys() {
    return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
  }

  @Override
  public Optional<java.lang.String> getDbPrefix() {
    // The prefix contains a slash and equals the short name exactly.
    return Optional.of("IMGT/GENE-DB");
  }


}
