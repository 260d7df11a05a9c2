package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * Recognizes and visually links the db_xref qualifier if the value shown is prefixed with "CCDS" (typically produced
 * by the format converter for GenBank).
 *
 * This class is designed to be immutable and thread-safe.
 */
public class CcdsQualifierRecognizer extends QualifierRecognizer {

  @Override
  public java.lang.String getUrl(java.lang.String shortQualifierValue) {
    // The value sits between fixed query parameters. Organism and build selection are constant and
    // do not depend on the feature.
    return "https://www.ncbi.nlm.nih.gov/CCDS/CcdsBrowse.cgi?REQUEST=CCDS&DATA=" + shortQualifierValue + "&ORGANISM=0&BUILDS=ALLBUILDS";
  }

  @Override
  public java.lang.String getShortName() {
    return "CCDS";
  }

  @Override
  public List<DbQualifierKey> getRecognizedKeys() {
    return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
  }

  @Override
  public Optional<java.lang.String> getDbPrefix() {
    return Optional.of("CCDS");
  }


}
