/*
 * Builds the variation-track table: column headings, column types, default visibility and one row
 * of values per MappingVariant. Headings, types and row values are appended in the same fixed
 * order, with three optional columns: a mapping-name column present while clusterName is non-null,
 * and probability and hyper-allelic columns chosen by the two enums at construction. Because
 * clusterName can change through setClusterName, headings, types and rows only line up when they
 * are read under the same cluster name. The linkage column comes from a per-instance name
 * generator that is reset whenever the cluster name is set.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.clc.datatypes.bioinformatics.variant.VariantTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Generate values for the variation track tables that are shared between tools.
 */
public class VariationTabulator {

  /**
   * Heading of the first column, which holds clusterName in every row.
   */
  private static final String CONTIG = "Mapping";

  // *** Generic headers ***/
  private static final String VARIATION_TYPE = "Type";
  private static final String ALLELE_VARIATION = "Allele";
  private static final String LINKAGE_GROUP = "Linkage";
  private static final String ZYGOSITY = "Zygosity";
  private static final String FREQUENCIES = "Frequency";
  private static final String COUNTS = "Count";
  private static final String COVERAGE = "Coverage";
  private static final String OVERLAPPING_ANNOTATIONS = "Overlapping annotations";
  private static final String DNA_CHANGE = "Coding region change";
  private static final String AMINO_ACID_CHANGE = "Amino acid change";
  private static final String PROBABILITY = "Probability";
  private static final String FORWARD_REVERSE_BALANCE = "Forward/reverse balance";
  private static final String AVERAGE_QUALITY = "Average quality";
  private static final String HYPER_ALLELIC = "Hyper-allelic";

  /**
   * Chosen in the constructor from isDeNovo; the position heading becomes "Consensus Position" or
   * "Reference Position".
   */
  private final String mainPositionPrefix;
  private final String mainSymbolsPrefix;
  private final Alphabet dna = AlphabetTools.getDnaAlphabet();
  /**
   * Non-null adds the mapping column at the front of headings, types and rows.
   */
  private String clusterName;
  private final ShowProbability showProbability;
  /**
   * Keeps naming state across getRow calls; setClusterName resets it for each new mapping.
   */
  private final DynamicLinkageNameGenerator dynamicLinkageNamesGenerator = new DynamicLinkageNameGenerator();
  private ShowHyperAllelic showHyperAllelic;

  public enum ShowProbability {
    YES, NO
  }

  public enum ShowHyperAllelic {
    YES, NO
  }

  /**
   * Leaves out the hyper-allelic column.
   */
  public VariationTabulator(boolean isDeNovo, ShowProbability showProbability) {
    this(isDeNovo, showProbability, ShowHyperAllelic.NO);
  }

  public VariationTabulator(
      boolean isDeNovo,
      ShowProbability showProbability,
      ShowHyperAllelic showHyperAllelic) {
    this.showProbability = showProbability;
    this.showHyperAllelic = showHyperAllelic;
    if (isDeNovo) {
      this.mainPositionPrefix = "Consensus Position";
      this.mainSymbolsPrefix = "Consensus";
    } else {
      this.mainPositionPrefix = "Reference Position";
      this.mainSymbolsPrefix = "Reference";
    }
  }

  /**
   * Gives 15 columns with both optional flags off and no cluster name, and up to 18 with a cluster
   * name and both flags on; every entry must stay at the same index as in getColumnTypes and
   * getRow.
   */
  public String[] getColumnHeadings() {
    final List<String> headings = new ArrayList<String>();
    if (clusterName != null) headings.add(CONTIG);
    if (mainPositionPrefix != null) headings.add(mainPositionPrefix);
    headings.add(VARIATION_TYPE);
    headings.add("Length");
    headings.add(mainSymbolsPrefix);
    headings.add(ALLELE_VARIATION);
    headings.add(LINKAGE_GROUP);
    headings.add(ZYGOSITY);
    headings.add(COUNTS);
    headings.add(COVERAGE);
    headings.add(FREQUENCIES);
    if (showProbability == ShowProbability.YES) headings.add(PROBABILITY);
    if (showHyperAllelic == ShowHyperAllelic.YES) headings.add(HYPER_ALLELIC);
    headings.add(FORWARD_REVERSE_BALANCE);
    headings.add(AVERAGE_QUALITY);
    headings.add(OVERLAPPING_ANNOTATIONS);
    headings.add(DNA_CHANGE);
    headings.add(AMINO_ACID_CHANGE);
    return headings.toArray(new String[headings.size()]);
  }

  public Class<?>[] getColumnTypes() {
    final List<Class<?>> types = new ArrayList<Class<?>>();
    if (clusterName != null) types.add(String.class);
    if (mainPositionPrefix != null) types.add(Integer.class);
    types.add(String.class);
    types.add(Integer.class);
    types.add(String.class);
    types.add(String.class);
    // Type of the linkage column, matching the generated linkage name that getRow places at the
    // same index.
    types.add(AtomicReference.class);
    types.add(String.class);
    types.add(Integer.class);
    types.add(Integer.class);
    types.add(Double.class);
    if (showProbability == ShowProbability.YES) types.add(Double.class);
    if (showHyperAllelic == ShowHyperAllelic.YES) types.add(String.class);
    types.add(Double.class);
    types.add(String.class);
    types.add(String.class);
    types.add(String.class);
    types.add(String.class);
    return types.toArray(new Class<?>[types.size()]);
  }

  /**
   * A column is shown by default unless its heading contains '#'.
   */
  public boolean[] getDefaultColumns() {
    final String[] headings = getColumnHeadings();
    final boolean[] result = new boolean[headings.length];
    for (int i = 0; i < result.length; i++)
      result[i] = headings[i].indexOf('#') < 0;
    return result;
  }

  /**
   * Passes an empty hyper-allelic value, which only reaches the row when ShowHyperAllelic.YES.
   */
  public Serializable[] getRow(MappingVariant variant, String overlappingAnnotations, String dnaChanges,
      String aminoAcidChanges) {
    return getRow(variant, overlappingAnnotations, dnaChanges, aminoAcidChanges, "");
  }

  public Serializable[] getRow(
      MappingVariant variant,
      String overlappingAnnotations,
      String dnaChanges,
      String aminoAcidChanges,
      String hyperAllelic) {
    List<Serializable> result = new ArrayList<Serializable>();
    SequenceAlteration sequenceAlteration = variant.getSequenceAlteration();
    byte[] alternativeSymbols = sequenceAlteration.getAlternativeSymbols();
    byte[] referenceSymbols = sequenceAlteration.getReferenceSymbols();
    if (clusterName != null) result.add(clusterName);
    // Displayed as start plus one, e.g. start 99 becomes 100.
    if (mainPositionPrefix != null) result.add(sequenceAlteration.getStart() + 1);
    result.add(sequenceAlteration.getType().toString());
    // Length is the longer of the two symbol arrays, e.g. a reference of 3 symbols replaced by
    // none gives 3.
    result.add(Math.max(referenceSymbols.length, alternativeSymbols.length));
    result.add(convertToString(referenceSymbols));
    result.add(convertToString(alternativeSymbols));
    // Depends on which variants this generator has already seen since the last setClusterName, so
    // rows must be built in table order.
    result.add(dynamicLinkageNamesGenerator.getDynamicLinkageName(variant));
    result.add(variant.getZygosity().toString());
    result.add(variant.getCount());
    result.add(variant.getCoverage());
    result.add(variant.getFrequency());
    if (showProbability == ShowProbability.YES) result.add(variant.getProbability());
    if (showHyperAllelic == ShowHyperAllelic.YES) result.add(hyperAllelic);
    result.add(VariantTools.getForwardReverseBalance(variant));
    result.add(variant.getAverageQuality());
    result.add(overlappingAnnotations);
    result.add(dnaChanges);
    result.add(aminoAcidChanges);
    return result.toArray(new Serializable[result.size()]);
  }

  /**
   * Null or empty symbols display as "-"; anything else is read as DNA symbols through the
   * alphabet held in the dna field.
   */
  private String convertToString(byte[] symbols) {
    if (symbols == null || symbols.length == 0) {
      return "-";
    } else {
      return AlphabetTools.convertToString(symbols, dna);
    }
  }

  /**
   * Call before getColumnHeadings and getRow for a mapping: the name fills the first column of
   * each row, a null name removes that column, and the reset restarts linkage naming.
   */
  public void setClusterName(String name) {
    clusterName = name;
    dynamicLinkageNamesGenerator.resetForNewChromsome();
  }
}
