/*
 * Links protein_id qualifier values to NCBI protein pages, accepting only values that pass the
 * pattern-based validator, with no database prefix.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Recognizes and visually links the protein_id qualifier.
 *
 * This class is designed to be immutable and thread-safe.
 */
public final class CdsProteinRefQualifierRecognizer extends QualifierRecognizer {

  /**
   * Either three letters, five digits, a dot and digits (e.g. "ABC12345.1"), or NP_ or XP_,
   * digits, a dot and digits (e.g. "NP_123.2").
   */
  private static final Pattern NCBI_PROTEIN_ID_PATTERN = Pattern.compile( "(\\p{Alpha}{3}\\d{5}\\.\\d+)|((NP|XP)_\\d+\\.\\d+)");

  @Override
  public java.lang.String getUrl(java.lang.String shortQualifierValue) {
    return "https://www.ncbi.nlm.nih.gov/protein/" + shortQualifierValue;
  }

  @Override
  public java.lang.String getShortName() {
    return "Protein id";
  }

  @Override
  public List<DbQualifierKey> getRecognizedKeys() {
    return List.of(DbQualifierKey.PROTEIN_ID_ANNOTATION_KEY);
  }

  @Override
  public Optional<java.lang.String> getDbPrefix() {
    return Optional.empty();
  }

  @Override
  public Optional<Predicate<java.lang.String>> getShortQualifierValidator() {
    // matches() requires the whole value to fit the pattern, so "ABC12345.1x" is rejected.
    return Optional.of((java.lang.String ref) -> NCBI_PROTEIN_ID_PATTERN.matcher(ref).matches());
  }

}
