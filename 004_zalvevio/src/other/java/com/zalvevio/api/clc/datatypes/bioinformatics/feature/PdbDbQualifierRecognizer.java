package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * Recognizes and visually links the db_xref qualifier if the value is prefixed with "PDB" (typically produced
 * by the format converter for EMBL)
 *
 * This class is designed to be immutable and thread-safe.
 */
public class PdbDbQualifierRecognizer extends QualifierRecognizer {

  @Override
  public java.lang.String getUrl(java.lang.String shortQualifierValue) {
    // The value is used unchanged as the structureId parameter. The "PDB" prefix and the short
    // name are the same string.
    return "https://www.rcsb.org/pdb/explore.do?structureId=" + shortQualifierValue;
  }

  @Override
  public java.lang.String getShortName() {
    return "PDB";
  }

  @Override
  public List<DbQualifierKey> getRecognizedKeys() {
    return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
  }

  @Override
  public Optional<java.lang.String> getDbPrefix() {
    return Optional.of("PDB");
  }


}
