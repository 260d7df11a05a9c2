package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;

/**
 * Recognizes and visually links the db_xref qualifier if the value is prefixed with "GeneCards" (typically produced
 * by the format converter for EMBL).
 *
 * This class is designed to be immutable and thread-safe.
 */
public class GeneCardsQualifierRecognizer extends QualifierRecognizer {

  @Override
  public java.lang.String getUrl(java.lang.String shortQualifierValue) {
    // Values starting with "ENS" go to the keyword search. Other values, such as "BRCA2", open the
    // gene card directly. A null value throws here.
    if (shortQualifierValue.startsWith("ENS")) {
      return "http://www.genecards.org/index.php?path=/Search/keyword/" + shortQualifierValue;
    }
    return "http://www.genecards.org/cgi-bin/carddisp.pl?gene=" + shortQualifierValue;
  }

  @Override
  public java.lang.String getShortName() {
    return "Gene Cards";
  }

  @Override
  public List<DbQualifierKey> getRecognizedKeys() {
    return List.of(DbQualifierKey.DB_XREF_ANNOTATION_KEY);
  }

  @Override
  public Optional<java.lang.String> getDbPrefix() {
    return Optional.of("GeneCards");
  }


}
