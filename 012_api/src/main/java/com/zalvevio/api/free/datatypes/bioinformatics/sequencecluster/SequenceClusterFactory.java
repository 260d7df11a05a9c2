/*
 * Declares the factory contract for building sequence clusters, cluster lists, match lists and the
 * local alignment objects that place reads against a main sequence. Callers either get a builder
 * or manager and work through it, or build alignment values directly from offsets and skip-column
 * arrays. Several overloads derive a new alignment from an existing prototype. The interface holds
 * no state and demands no call order; all behaviour lies with implementations.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;

public interface SequenceClusterFactory
{

  // --- Member functions ---
  public abstract SequenceClusterBuilder createBuilder(int length,
    boolean maybeLongReads);

  /**
   * Takes the same length and long-read flag as the two-argument overload, plus a
   * ReadGroupIndexer.
   */
  public abstract SequenceClusterBuilder createBuilder(int length,
    boolean maybeLongReads,
    ReadGroupIndexer readGroupIndexer);

  public abstract SequenceClusterBuilder createBuilder(Sequence sequence);

  public abstract MatchConsumer createDisposingMatchConsumer();

  public abstract SequenceClusterListBuilder createListBuilder();

  public abstract SequenceClusterList createDeNovoListWith(ClcObject... targets);

  public abstract SequenceClusterList createReadMappingListWith(ClcObject... targets);

  public abstract SequenceClusterBuildManager createBuildManager();

  public abstract AssemblySequenceCluster createSequenceCluster();

  public abstract AssemblySequenceCluster createSequenceCluster(String name,
    String[] creationStrings);

  /**
   * The String[] returned here has the same type as the creationStrings parameter taken by
   * createSequenceCluster and createMatchList.
   */
  public abstract String[] getCreationStrings(MatchList matchList);

  public abstract MatchList createMatchList(String name,
    String[] creationStrings);

  public abstract MatchListBuilder createMatchListBuilder(int capacity,
    boolean routeSequences);

  /**
   * Same as the two-argument createMatchListBuilder, with a ReadGroupIndexer added.
   */
  public abstract MatchListBuilder createMatchListBuilder(int capacity,
    boolean routeSequences,
    ReadGroupIndexer readGroupIndexer);

  public abstract ScatteredLocalAlignment createLocalAlignment(
    String id,
    String inMainString);

  /**
   * This overload and the next three build a ScatteredLocalAlignment from a prototype; they differ
   * only in the extra input: none, a distance, special-case basic alignments, or a new weight.
   */
  public abstract ScatteredLocalAlignment createLocalAlignment(
    ScatteredLocalAlignment prototype);

  public abstract ScatteredLocalAlignment createLocalAlignment(
    ScatteredLocalAlignment prototype,
    int distance);

  public abstract ScatteredLocalAlignment createLocalAlignment(
    ScatteredLocalAlignment prototype,
    BasicLocalAlignment[] specialCases);

  public abstract ScatteredLocalAlignment createMultiMatchedLocalAlignment(
    ScatteredLocalAlignment prototype,
    int newWeight);

  public abstract LocalAlignment createLocalAlignment(BasicSequence main,
    int[] offsetAndLength);

  /**
   * Gives the main offset, read offset and skip-column arrays directly rather than as a packed int
   * array.
   */
  public abstract LocalAlignment createLocalAlignment(BasicSequence main,
    int offsetInMain,
    boolean[] columnsToSkipInMain,
    int offsetInRead,
    boolean[] columnsToSkipInRead);

  /**
   * Unlike the single-array form, takes the read length and iterables of skip-column arrays.
   */
  public abstract LocalAlignment createLocalAlignment(
    int readLength,
    BasicSequence main,
    int offsetInMain,
    Iterable<boolean[]> columnsToSkipInMain,
    int offsetInRead,
    Iterable<boolean[]> columnsToSkipInRead);

  /**
   * Leading soft-clip counterpart to the trailing soft-clip overload that follows.
   */
  public abstract LocalAlignment createLocalAlignment(
    BasicSequence main,
    int offsetInMain,
    int leadingSoftclipInMain,
    boolean[] columnsToSkipInMain,
    int offsetInRead,
    boolean[] columnsToSkipInRead);

  /**
   * Like
   * {@link SequenceClusterFactory#createLocalAlignment(BasicSequence, int, boolean[], int, boolean[])
   * createLocalAlignment(...)} but adds trailing soft clipping.
   */
  public abstract LocalAlignment createLocalAlignment(BasicSequence main,
    int offsetInMain,
    boolean[] columnsToSkipInMain,
    int offsetInRead,
    boolean[] columnsToSkipInRead,
    int trailingSoftclipInMain);

  public abstract LocalAlignment createLocalAlignment(BasicSequence main,
    BasicLocalAlignment alignment);

  /**
   * Adds a deltaInMain shift to the previous overload's inputs.
   */
  public abstract LocalAlignment createLocalAlignment(BasicSequence main,
    int deltaInMain,
    BasicLocalAlignment alignment);

  /**
   * Unlike the createLocalAlignment overloads, takes no main sequence, only offsets and
   * skip-column arrays.
   */
  public abstract BasicLocalAlignment createBasicLocalAlignment(
    int offsetInMain,
    boolean[] columnsToSkipInMain,
    int offsetInRead,
    boolean[] columnsToSkipInRead);

  /**
   * Takes a prototype, a start shift in main and the read length, so a moved copy can be described
   * without a main sequence.
   */
  public abstract BasicLocalAlignment createMovedBasicLocalAlignment(
    BasicLocalAlignment prototype,
    int deltaStartInMain,
    int readLength);

  /**
   * One mate's alignment against main1 and the other's against main2; flipMain2ToBeCompared is
   * passed straight through to the implementation.
   */
  public abstract PairedEndLocalAlignment createPairedEndLocalAlignment(
    BasicSequence main1,
    BasicLocalAlignment alignment1,
    BasicSequence main2,
    BasicLocalAlignment alignment2,
    boolean flipMain2ToBeCompared);

  /**
   * Multi-match variant: each mate gives arrays of alignments and match numbers, bounded by a
   * maxMates argument.
   */
  public abstract PairedEndLocalAlignment createPairedEndLocalAlignment(
    int maxMates,
    BasicSequence main1,
    BasicLocalAlignment[] alignments1,
    int[] matchNumbers1,
    BasicSequence main2,
    BasicLocalAlignment[] alignments2,
    int[] matchNumbers2,
    boolean flipMain2ToBeCompared);

  public abstract PairedEndAnnotationBuilder createPairedEndAnnotationBuilder();

  public abstract ScatteredLocalAlignment createScatteredLocalAlignment(
    BasicSequence main,
    int positionInMain,
    BasicLocalAlignment[] alignments,
    int[] matchNumbers);

  /**
   * Unlike the other alignment factories, takes target positions and weights besides the
   * skip-column arrays.
   */
  public abstract SplicedLocalAlignment createSplicedLocalAlignment(
    BasicSequence main,
    int first,
    int positionInSoftclippedRead,
    boolean[] columnsToSkipInMain,
    int offsetInNonclippedRead,
    boolean[] columnsToSkipInRead,
    int[] targetPositions,
    int[] weights);

  /**
   * Has the same parameter list as createScatteredLocalAlignment but a different method name.
   */
  public abstract ScatteredLocalAlignment createSpliceLocalAlignment(BasicSequence main,
    int positionInMain,
    BasicLocalAlignment[] alignments,
    int[] matchNumbers);

}// SequenceClusterFactory
