package com.zalvevio.genomics.base;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

/** Constants related to counts of nucleotides (A, C, G, and T) and quality scores. */
public class NucleotideConstants
{
  /** The number of rows in a table that contains nucleotide counts for a pileup site. */
  public static final int ROWS = 5; // include counts for deletions
  /** The number of columns in a table that contains nucleotide counts for a pileup site. */
  public static final int COLUMNS = 6; // include counts for deletions, with a separate column for totals
  /** The number of used symbols in a table that contains nucleotide counts for a pileup site. */
  public static final int SYMBOL_COUNT = 5; // include counts for deletions

  /** A quality score for an unknown base. */
  public static final int UNKNOWN_QUALITY = -1;

  /** Used to denote that no index is specified. */
  public static final int NO_INDEX = -1;

  /** How many quality values are collected in each bin. */
  public static final int QUALITY_BIN_SIZE = 10;

  /** The size of the DNA alphabet. */
  public static final byte NUCLEOTIDE_COUNT = (byte) AlphabetTools.getDnaAlphabet().size();
}
