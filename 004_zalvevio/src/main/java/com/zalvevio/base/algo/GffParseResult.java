package com.zalvevio.base.algo;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The result of parsing a GFF3 file.
 *
 * @see GffReader
 */
final class GffParseResult implements Cleanupable
{
  /** All features, grouped by seqid (sequence name). */
  private final Map<String,List<Feature>> featuresBySequence = new HashMap<String,List<Feature>>();

  /** Map from skipped (unknown) sequence name to count. */
  private final MapOfCounts<String> skippedChromosomes = MapOfCounts.createEmpty();

  /** {@code true} if the file contained one or more FASTA sequences that were skipped. */
  private boolean fastaSkipped;

  /*
   * The following fields store the info for each non-fatal problem, if it occurs. It records the number of times it
   * occurred and otherwise only the contents of the FIRST occurrence.
   */
  private final OccurrenceTally nonIntegerScores = new OccurrenceTally();
  private final OccurrenceTally nonIntegerPhases = new OccurrenceTally();
  private final OccurrenceTally outOfRangePhases = new OccurrenceTally();
  private final OccurrenceTally cdsWithoutPhase = new OccurrenceTally();
  private final OccurrenceTally attributesWithoutEquals = new OccurrenceTally();
  private final OccurrenceTally attributesWithoutTag = new OccurrenceTally();
  private final OccurrenceTally multipleNames = new OccurrenceTally();
  private final OccurrenceTally multipleCircular = new OccurrenceTally();
  private final OccurrenceTally nonBooleanCircular = new OccurrenceTally();

  /**
   * Registers a list of features.
   *
   * @param sequence the sequence (seqid) of the features
   * @param features a list of features
   */
  public void putFeatures(String sequence, List<Feature> features)
  {
    // Replaces any list already registered for the same seqid. The list is stored as given, and
    // cleanup() later releases it if it is Cleanupable.
    featuresBySequence.put(sequence, features);
  }

  /**
   * Returns the number of sequences for which a feature list is registered.
   *
   * @return the number of sequences for which a feature list is registered
   */
  public int getSequenceCount()
  {
    return featuresBySequence.size();
  }

  /**
   * Returns the names of all sequences (sequence identifiers) that have features.
   *
   * @return the names of all sequences (sequence identifiers) that have features
   */
  public Set<String> getSequenceNames()
  {
    // Read-only view, but live: seqids added later through putFeatures show up in it.
    return Collections.unmodifiableSet(featuresBySequence.keySet());
  }

  /**
   * Returns the features listed for a particular sequence.
   *
   * @param sequence a sequence (seqid)
   * @return the (possibly empty) list of features for the specified sequence
   */
  public List<Feature> getFeatures(String sequence)
  {
    // Returns the registered list itself, not a copy. An unknown seqid gives an immutable empty
    // list, never null.
    List<Feature> list = featuresBySequence.get(sequence);
    if (list == null)
      return Collections.emptyList();
    return list;
  }

  /**
   * Records that a line was skipped because it was unknown chromosome having a certain name.
   *
   * @param unknownChromosomeName name of the unknown chromosome
   */
  public void countSkippedChromosome(String unknownChromosomeName)
  {
    // One call per skipped line, so each count is the number of lines skipped for that name.
    skippedChromosomes.add(unknownChromosomeName, 1);
  }

  /**
   * Returns a map from skipped (unknown) sequence names to their count.
   *
   * @return a map
   */
  public MapOfCounts<String> getSkippedChromosomes()
  {
    // The live tally, not a snapshot; later countSkippedChromosome calls change it.
    return skippedChromosomes;
  }

  /**
   * Records that a FASTA sequence was skipped.
   */
  public void markFastaSkipped()
  {
    fastaSkipped = true;
  }

  /**
   * Returns whether one or more FASTA sequences were skipped.
   *
   * @return whether one or more FASTA sequences were skipped
   */
  public boolean isFastaSkipped()
  {
    return fastaSkipped;
  }

  public void recordNonIntegerScore(int lineNumber, String score)
  {
    nonIntegerScores.record(lineNumber, score);
  }

  public OccurrenceTally getNonIntegerScores()
  {
    return nonIntegerScores;
  }

  public void recordNonIntegerPhase(int lineNumber, String phase)
  {
    nonIntegerPhases.record(lineNumber, phase);
  }

  public OccurrenceTally getNonIntegerPhases()
  {
    return nonIntegerPhases;
  }

  public void recordOutOfRangePhase(int lineNumber, String phase)
  {
    outOfRangePhases.record(lineNumber, phase);
  }

  public OccurrenceTally getOutOfRangePhases()
  {
    return outOfRangePhases;
  }

  public void recordCdsWithoutPhase(int lineNumber, String columns)
  {
    cdsWithoutPhase.record(lineNumber, columns);
  }

  public OccurrenceTally getCdsWithoutPhase()
  {
    return cdsWithoutPhase;
  }

  public void recordAttributeWithoutEquals(int lineNumber, String missingEqualsSign)
  {
    attributesWithoutEquals.record(lineNumber, missingEqualsSign);
  }

  public OccurrenceTally getAttributesWithoutEquals()
  {
    return attributesWithoutEquals;
  }

  public void recordAttributeWithoutTag(int lineNumber, String missingTag)
  {
    attributesWithoutTag.record(lineNumber, missingTag);
  }

  public OccurrenceTally getAttributesWithoutTag()
  {
    return attributesWithoutTag;
  }

  public void recordMultipleNames(int lineNumber, String namesString)
  {
    multipleNames.record(lineNumber, namesString);
  }

  public OccurrenceTally getMultipleNames()
  {
    return multipleNames;
  }

  public void recordMultipleCircular(int lineNumber, String circularString)
  {
    multipleCircular.record(lineNumber, circularString);
  }

  public OccurrenceTally getMultipleCircular()
  {
    return multipleCircular;
  }

  public void recordNonBooleanCircular(int lineNumber, String value)
  {
    nonBooleanCircular.record(lineNumber, value);
  }

  public OccurrenceTally getNonBooleanCircular()
  {
    return nonBooleanCircular;
  }

  @Override
  public void cleanup()
  {
    // Only lists that implement Cleanupable are released. Entries stay in the map, so getFeatures
    // still returns the lists after cleanup.
    for (List<Feature> features : featuresBySequence.values())
    {
      if (features instanceof Cleanupable)
        ((Cleanupable) features).cleanup();
    }
  }

  //------------------------------------------------------------------------------------------------------------------

  static final class OccurrenceTally
  {
    private int count;
    private int firstLine;
    private String firstText;

    void record(int lineNumber, String text)
    {
      count++;
      // Only the first call stores details; later calls just raise the count.
      if (count == 1)
      {
        firstLine = lineNumber;
        firstText = text;
      }
    }

    public boolean hasOccurrences()
    {
      return count != 0;
    }

    public int getCount()
    {
      return count;
    }

    public int getFirstLine()
    {
      return firstLine;
    }

    public String getFirstText()
    {
      return firstText;
    }
  }
}
