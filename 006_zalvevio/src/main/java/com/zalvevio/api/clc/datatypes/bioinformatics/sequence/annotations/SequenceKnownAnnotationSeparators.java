/*
 * Holds the delimiters that separate several values of one annotation type within a single string:
 * a space for GO and COG, a semicolon for EC, PFAM, KO and TIGRFAM, and comma-space for the rest.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations;

/**
 Sequence known annotation value separators used to separate multiples of format types.
  */
public class SequenceKnownAnnotationSeparators {
  public static final String GO = " ";
  public static final String EC = ";";
  public static final String PFAM = ";";
  public static final String COG = " ";
  public static final String KO = ";";
  public static final String TIGRFAM = ";";
  public static final String VIRULENCE_FACTOR_ID = ", ";
  public static final String GENE_ID = ", ";
  public static final String GENBANK = ", ";
  public static final String ARO = ", ";
  public static final String PUBMED = ", ";
  public static final String VIRULENCE_CATEGORY_ID_SEPARATOR = ", ";
}
