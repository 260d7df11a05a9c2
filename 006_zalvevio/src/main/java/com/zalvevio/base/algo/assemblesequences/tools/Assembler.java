package com.zalvevio.base.algo.assemblesequences.tools;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.TripleInt;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.clc.util.datastructures.EquivalenceRelation;
import com.zalvevio.api.clc.util.datastructures.InverseTreesEquivalenceRelation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConflictTools;
import com.zalvevio.base.algo.alignment.pairwise.Aligner;
import com.zalvevio.base.algo.alignment.pairwise.LocalAligner;
import com.zalvevio.base.algo.alignment.pairwise.local.FastFixPointLocalAffineGapAligner;
import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;
import com.zalvevio.base.algo.alignment.pairwise.matcher.SequenceMatcher;
import com.zalvevio.base.algo.alignment.wordmatch.WordMatcher;
import com.zalvevio.datatypes.bioinformatics.alignment.FixPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Driver for the <i>De novo</i> sequence assembly algorithm, and for reassembling contigs for
 * improving the quality of the consensus sequence.
 */

public class Assembler extends AbstractProgressMeasurable {
  private static final int WORD_MATCHER_MIN_MATCH = 6;
  private static final String REVERSED_BEFORE_REFERENCE_ASSEMBLY_KEY = "reversedBeforeReferenceAssembly";

  private final ConflictResolutionMode conflictResolutionMode;
  private final WordMatcher wordMatcher;
  private final int maxUnalignedEnd = 20;
  private final int fixpointExtraUnalignedEnd = 20;
  private boolean[] isReversed;
  private int[] map;

  public Assembler ( WordMatcher wordMatcher, ConflictResolutionMode conflictResolutionMode ) {
    this.wordMatcher = wordMatcher;
    this.conflictResolutionMode = conflictResolutionMode;
  }

  
  /**
   * Performs de novo assembly of sequences.
   * @param sequenceList the sequences to assemble
   * @param stringency stringency value
   * @param minimumLength minimum length
   * @param context the application context
   * @param tom the Temporary object manager
   * @return list of contigs. Null if canceled by user, i.e. shouldStop() is true.
   * @throws InterruptedException if interrupted during reassembly
   */
  public List<AssemblySequenceCluster> assemble ( List<Sequence> sequenceList,
      int stringency, int minimumLength, ApplicationContext context, TemporaryObjectManager tom
      ) throws InterruptedException {
    // sequenceCount counts only the surviving contigs, not the input sequences.
    AssemblySequenceCluster[] contigs = getContigs(sequenceList, minimumLength);
    final int sequenceCount = contigs.length;
    // One flag per initial contig. All start false because every sequence begins in input
    // orientation.
    isReversed = new boolean[sequenceCount];
    int[][] scores = AssemblyTools.getScoreMatrix(stringency);
    int cost = AssemblyTools.getGapCost(stringency);
    
    Matcher matcher = new SequenceMatcher(scores);
    final FastFixPointLocalAffineGapAligner lowLevelAligner = new FastFixPointLocalAffineGapAligner(matcher , -cost, -cost + 1);
    final Aligner aligner = new LocalAligner(lowLevelAligner);
    
    List<Sequence> list = new ArrayList<Sequence>();
    for (int i = 0; i < contigs.length; i++)
      list.add(contigs[i].getMainSequence());

    // wordlists are built from actual sequences
    final List<DoubleInt>[] words = wordMatcher.getWordLists(list, false);

    // append the reverse complements of the contig sequences
    if (shouldStop()) return null;
    Activity computationActivity = getChildMeasurer(0.05);
    for (int i = 0; i < contigs.length; i++) {
      Sequence sequence = contigs[i].getMainSequence();
      Sequence reverse = SequenceTools.getReverseComplement(sequence);
      list.add(reverse);
      computationActivity.setProgress((double) i / contigs.length);
    }
    computationActivity.setProgress(1.0);

    // find word matches (positions where two contigs have common words)
    Activity wordMatching = getChildMeasurer(0.5);
    final SortedSet<TripleInt> wordMatches;
    // list already holds forward and reverse sequences, so size 10 means at least 5 contigs.
    if (Platform.getMaxProcessorCount() >= 2 && list.size() >= 10) {
      // Use a specialized method when there are many contigs and
      // multiple processors to compute the word matches.
      // The earlier method works best on one processor.
      int threadCount = Math.min(1 + list.size() / 10,
          Platform.getMaxProcessorCount());
      ExecutorService executorService =
        Executors.newFixedThreadPool(threadCount);
      CompletionService<SortedSet<TripleInt>> completionService
        = new ExecutorCompletionService<SortedSet<TripleInt>>(executorService);
      // Determine task count: more tasks will give a better progress bar,
      // but fewer tasks reduces the combine time.
      int taskCount = Math.max(threadCount, list.size() / 10 / threadCount);

      for (int i = 0; i < taskCount; i++) {
        // Integer division splits [0, list.size()) into contiguous, non-overlapping ranges. Their
        // ends meet exactly and the last range ends at list.size().
        final int listStart = list.size() * i / taskCount;
        final int listEnd = list.size() * (i + 1) / taskCount;
        completionService.submit(
            new Callable<SortedSet<TripleInt>>() {
              @Override
              public SortedSet<TripleInt> call() throws Exception {
                return wordMatcher.getMatchPairsForSubList(words,
                    sequenceCount, list, listStart, listEnd,
                    WORD_MATCHER_MIN_MATCH);
              }
            });
      }
      wordMatches = new TreeSet<TripleInt>();
      try {
        for (int i = 0; i < taskCount; i++) {
          wordMatching.setProgress((double) i / taskCount);
          wordMatches.addAll(completionService.take().get());
        }
      }
      catch (InterruptedException exn) {
        // Reset current thread's interrupted status.
        Thread.currentThread().interrupt();
      }
      catch (ExecutionException exn) {
        // The cause is unwrapped so that unchecked errors from a worker propagate unchanged. Any
        // checked cause is treated as impossible.
        Throwable cause = exn.getCause();

        if (cause instanceof Error)
          throw (Error)cause;
        if (cause instanceof RuntimeException)
          throw (RuntimeException)cause;
        throw new AssertionError("Unexpected exception " + cause);
      }
      finally {
        // This runs on every path, including interruption and exceptions, so no worker threads
        // outlive this call.
        executorService.shutdownNow();
      }
    }
    else {
      wordMatcher.setActivity(wordMatching);
      wordMatches = wordMatcher.getMatchPairs(words,
          sequenceCount, list, WORD_MATCHER_MIN_MATCH);
    }

    // check if canceled by user
    if (shouldStop()) return null;
    wordMatching.setProgress(1.0);

    // Join contigs that have matching words, maintaining a list of
    // equivalence classes of joined contigs.
    final int total = wordMatches.size();
    int current = 0;
    EquivalenceRelation equivRel = new InverseTreesEquivalenceRelation(contigs.length);
    Set<DoubleInt> attemptedUnsuccessfulJoins = new HashSet<DoubleInt>();
    Activity joining = getChildMeasurer(0.25);
    for (Iterator<TripleInt> i = wordMatches.iterator(); i.hasNext();) {
      // Progress is set before the increment. An empty match set never enters the loop, so there
      // is no division by zero.
      joining.setProgress((double) current / total);
      current++;
      
      // check if canceled by user
      if (shouldStop()) return null;

      // Invariant: All word matches with indices less than
      // that of the current word match have already been processed.
      TripleInt match = i.next();

      // Join contigs if they are not in the same equivalence class
      // and the two contigs are not "known" not to be joinable.
      int contigIndex1 = equivRel.getCanonical(match.n2 % sequenceCount);
      int contigIndex2 = equivRel.getCanonical(match.n3);
      if (contigIndex1 == contigIndex2)
        continue;
      // The key holds the current canonical indices, and contigIndex1 is negated for a
      // reverse-complement match. Forward and reverse attempts between the same two classes are
      // therefore remembered separately.
      DoubleInt attemptedJoin = new DoubleInt(
          match.n2 >= sequenceCount ? - contigIndex1 : contigIndex1,
          contigIndex2);
      if (attemptedUnsuccessfulJoins.contains(attemptedJoin))
        continue;

      // Try to join the two contigs.
      SequenceCluster contig1 = contigs[contigIndex1];
      SequenceCluster contig2 = contigs[contigIndex2];
      AssemblySequenceCluster joinedCluster =
        attemptJoin(aligner, lowLevelAligner, match, sequenceCount,
            contig1, contig2);

      if (joinedCluster != null) {
        // The two contigs joined successfully.
        // Update the equivalence relation accordingly.

        // All remote pairs might be joinable now,
        // so we will try all pairs once again.
        attemptedUnsuccessfulJoins.clear();
        int newContigIndex = equivRel.join(contigIndex1, contigIndex2);
        // equivRel.join returns one of the two indices, so both slots are cleared first and the
        // joined cluster is stored at the surviving canonical slot. Every canonical index
        // therefore always holds a non-null contig.
        contigs[contigIndex1] = null;
        contigs[contigIndex2] = null;
        contigs[newContigIndex] = joinedCluster;
      }
      else {
        // The pair is skipped until some later join clears this set.
        attemptedUnsuccessfulJoins.add(attemptedJoin);
      }
    }

    ReferenceAssembler referenceAssembler =
      new ReferenceAssembler(wordMatcher);

    // Collect contigs from the equivalence classes.
    Set<AssemblySequenceCluster> contigSet =
      new LinkedHashSet<AssemblySequenceCluster>(equivRel.getClassCount());
    for (int i = 0; i < contigs.length; i++) {
      // Every original index resolves to its class's canonical contig. The LinkedHashSet drops the
      // repeats and keeps first-seen order, which fixes the order of the results.
      contigSet.add(contigs[equivRel.getCanonical(i)]);
    }

    List<AssemblySequenceCluster> toReassemble =
      new ArrayList<AssemblySequenceCluster>(contigSet);
    List<AssemblySequenceCluster> results =
      new ArrayList<AssemblySequenceCluster>();
    Activity clusters = getChildMeasurer(0.2);
    int n = toReassemble.size();
    for (int i = 0; i < n; i++) {
      SequenceCluster cluster = toReassemble.get(i);

      referenceAssembler.setActivity(
          clusters.getChildActivity(1.0 / n));
      // Reassemble the current contig to improve the quality
      // of the consensus sequences of the current contig.
      AssemblySequenceCluster reAssembled = getReassembledContig(sequenceList,
          referenceAssembler, cluster, stringency, minimumLength, context, tom);
      if (reAssembled == null) continue;

      reAssembled.startNoUndoBlock();
      // Numbering uses results.size(), so names stay consecutive when a reassembly returns null.
      reAssembled.getMainSequence().setName("Consensus " + (results.size() + 1));
      SequenceClusterConflictTools.setConflictResolutionModeAnnotation(reAssembled, conflictResolutionMode);
      reAssembled.addAnnotation("assembly_de_novo", null);
      reAssembled.endNoUndoBlock();
      results.add(reAssembled);
    }
    return results;
  }

  /**
   * Attempts to join two sequence clusters (contigs) according to the
   * given match positions, using the given aligner.
   * Preconditions: second and third component of pairWithWordMatches are indices
   * into the list of sequences used to construct contigs.
   * The second and third component should belong to different equivalence classes
   * in the global equivalence relation.
   * @return the assembled sequence cluster, or null if the contigs could not be joined
   * @throws InterruptedException
   */
  private AssemblySequenceCluster attemptJoin(
      Aligner aligner,
      final FastFixPointLocalAffineGapAligner lowLevelAligner,
      TripleInt pairWithWordMatches,
      int sequenceCount,
      SequenceCluster cluster1,
      SequenceCluster cluster2) throws InterruptedException {
    // indices at or above sequenceCount refer to the reverse complements
    // of the contig sequences
    boolean shouldReverse = pairWithWordMatches.n2 >= sequenceCount;
    // The word lists were built from the original orientations, but earlier joins may have flipped
    // either input sequence since then. XOR-ing the reverse-complement flag with both current
    // isReversed states gives the orientation seq1 needs now relative to seq2.
    shouldReverse = shouldReverse ^ isReversed[pairWithWordMatches.n2 % sequenceCount];
    shouldReverse = shouldReverse ^ isReversed[pairWithWordMatches.n3];

    Sequence seq1 = cluster1.getMainSequence();
    if (shouldReverse ) seq1 = SequenceTools.getReverseComplement(seq1);
    Sequence seq2 = cluster2.getMainSequence();
    aligner.setSequenceOne(seq1);
    aligner.setSequenceTwo(seq2);

    List<FixPoint> fp = wordMatcher.getFixPoints(seq1, seq2);
    AssemblyTools.addEndFixPoints(fp, seq1, seq2, 10);
    lowLevelAligner.setFixPoints(fp);
    int[][] alignment = aligner.getAlignmentIndices();

    // is end distance OK ?
    if (AssemblyTools.getEndDistance(alignment, seq1, seq2) <= maxUnalignedEnd * 2) {
      // then I must do the join correctly
      if (shouldReverse) reverse(cluster1);

      // Does the contigs overlap at all?
      if (alignment.length > 0) {
        // join the two contigs
        return AssemblyTools.joinClusters(alignment, cluster1, cluster2, null);
      }
    }
    return null;
  }

  private AssemblySequenceCluster[] getContigs(List<Sequence> inputSequenceList, int minimumLength) {
    // map is used for lookup between in sequences and out contigs
    map = new int[inputSequenceList.size()];
    // -1 marks input sequences that produced no contig.
    Arrays.fill(map, -1);
    List<SequenceCluster> contigList = new ArrayList<SequenceCluster>();
    int p = 0;
    for (int i = 0; i < inputSequenceList.size(); i++) {
      // The index string becomes the name of the matched sequence. reverseIfMostReversed,
      // getReverse and getReassembledContig parse it back with Integer.parseInt, so it must stay a
      // plain decimal index.
      AssemblySequenceCluster contig = getSequenceCluster(inputSequenceList.get(i), minimumLength, Integer.toString(i));
      if (contig == null) continue;
      // not all valid input sequences creates valid contigs, so this index is not necessarily the same
      contigList.add(contig);
      // Contig indices are dense, so they differ from input indices once any sequence is dropped.
      map[ i ] = p;
      p++;  
    }
    AssemblySequenceCluster[] contigs = contigList.toArray(new AssemblySequenceCluster[ 0 ]);
    return contigs;
  }

  // get the relevant contig from one of the sequences
  private AssemblySequenceCluster getSequenceCluster ( Sequence sequence, int minimumLength, String refName ) {
    Region good = TrimTools.getGoodRegion(sequence);
    int trimStart = good.getFirstPos( ).getMin();
    int trimEnd = good.getLastPos( ).getMax();
    // Sequences whose good region is shorter than minimumLength produce no contig. Their map entry
    // stays -1.
    if ( trimEnd - trimStart < minimumLength ) return null;    // remove too short sequences

    // create the content of a new contig sequence
    Sequence contig = FactoryManager.getInstance().getSequenceFactory().
      createSequence("cont", "", sequence.getAlphabetType());
    contig.startNoUndoBlock();
    contig.appendSymbols(sequence.getSymbols(trimStart, trimEnd));
    contig.endNoUndoBlock();

    // make a contig object with the new sequence as the consensus
    AssemblySequenceCluster sequenceCluster = 
      FactoryManager.getInstance().getSequenceClusterFactory().createSequenceCluster();

    sequenceCluster.startNoUndoBlock();
    sequenceCluster.setMainSequence(contig);

    // create a local alignment containing the original sequence trimmed

    int[] ref = new int[sequence.getLength()];
    // Trimmed residues map to positions in the contig. Leading clipped residues get -1 and
    // trailing ones get -(trimmed length)-1. For length 10, trimStart 2, trimEnd 8:
    // [-1,-1,0,1,2,3,4,5,-7,-7].
    for (int i = 0; i < ref.length; i++) {
      if (i < trimStart) ref[i] = -1;
      else if (i >= trimEnd) ref[i] = -(trimEnd - trimStart) - 1;
      else ref[i] = i - trimStart;
    }

    // copy the original full sequence, named by its input index

    sequence = FactoryManager.getInstance().getSequenceFactory().
      createSequence(refName, sequence.getString(), sequence.getAlphabetType());

    // create a sequence for local alignment without any annotations
    Sequence dummyRef = FactoryManager.getInstance().getSequenceFactory().
      createSequence(refName, "", sequence.getAlphabetType());
    dummyRef.startNoUndoBlock();
    dummyRef.appendSymbols(sequence.getSymbols(0, sequence.getLength()));
    dummyRef.endNoUndoBlock();
    LocalAlignment seqRef = FactoryManager.getInstance().getSequenceClusterFactory().
      createLocalAlignment(dummyRef, ref);
    sequenceCluster.addMatch( seqRef );

    sequenceCluster.endNoUndoBlock();
    return sequenceCluster;
  }

  void reverse(SequenceCluster cluster) {

    Sequence main = cluster.getMainSequence();
    cluster.startNoUndoBlock();

    cluster.setMainSequence(SequenceTools.getReverseComplement(main));

    // reverse and redraw matches

    List<ScatteredLocalAlignment> matches = new ArrayList<ScatteredLocalAlignment>(cluster.getMatches());
    int n = matches.size();
    for (int i = 0; i < n; i++) {
      LocalAlignment match = (LocalAlignment) matches.get(i);
      Sequence newSequence = getReverse(match.getSequence());
      cluster.removeMatch(0);

      // Positions are mirrored to the reversed coordinates. For example, main length 100 and main
      // end 60 give a new start of 40.
      int mainStart = main.getLength() - match.getMainEndPosition();
      int matchStart = newSequence.getLength() - match.getMatchEndPosition();
      int len = match.getMatchLength();
      boolean[] mainResidues = new boolean[len];
      boolean[] matchResidues = new boolean[len];

      IntegerIterator mainIter = match.getMainSequencePositionIterator();
      IntegerIterator matchIter = match.getMatchSequencePositionIterator();

      // Columns with a gap in both sequences are discarded, unless the
      // previous column had a gap in the main sequence.
      boolean previousHadMainGap = false;
      int gapgapDiscarded = 0;

      // Columns are read from the first iterator position while j counts down from the end, so the
      // column order is reversed. Each discarded column shifts later writes one slot right, so the
      // kept columns end up packed at the top of the arrays with no holes.
      for (int j = len - 1; j >= 0; j --) {     // riktig rekkefølge !
        boolean mainRes = mainIter.next() >= 0;
        boolean matchRes = matchIter.next() >= 0;
        // A column with a gap in both sequences is kept only if the previously kept column had a
        // main gap. Every other gap-gap column is dropped and counted.
        if (mainRes || matchRes || previousHadMainGap) {
          previousHadMainGap = !mainRes;
          mainResidues[j + gapgapDiscarded] = mainRes;
          matchResidues[j + gapgapDiscarded] = matchRes;
        } else {
          ++gapgapDiscarded;
        }
      }

      if (gapgapDiscarded > 0) {
        int newLen = len - gapgapDiscarded;
        boolean[] tmpMainResidues = new boolean[newLen];
        boolean[] tmpMatchResidues = new boolean[newLen];
        // The kept columns start at offset gapgapDiscarded. For example, with len 5 and one
        // discarded column, indices 1..4 are copied into a 4-long array.
        System.arraycopy(mainResidues, gapgapDiscarded,
            tmpMainResidues, 0,
            newLen);
        System.arraycopy(matchResidues, gapgapDiscarded,
            tmpMatchResidues, 0,
            newLen);
        mainResidues = tmpMainResidues;
        matchResidues = tmpMatchResidues;
      }
      cluster.addMatch(FactoryManager.getInstance().getSequenceClusterFactory().
          createLocalAlignment(newSequence, mainStart, mainResidues, matchStart, matchResidues));
    }
    cluster.endNoUndoBlock();
  }

  private void reverseIfMostReversed ( SequenceCluster contig ) {
    // consider to reverse contigs with most reversed matches
    // for the sake of the consensus calling
    int forward = 0;
    int backward = 0;
    int n = contig.getMatchCount();
    for (int i = 0; i < n; i++) {
      int num = Integer.parseInt(contig.getMatch(i).getSequence().getName());
      if (isReversed[map[num]]) ++backward; else ++forward;
    }
    // A tie keeps the current orientation.
    if (backward > forward) reverse(contig);
  }

  private Sequence getReverse(Sequence sequence) {
    Sequence rev = SequenceTools.getReverseComplement(sequence);
    // toggle the reversal state of the underlying input sequence
    isReversed[map[Integer.parseInt(sequence.getName())]] =
      !isReversed[map[Integer.parseInt(sequence.getName())]];

    // maintain reverse marker
    rev.startNoUndoBlock();
    // The marker is toggled, so reversing twice leaves no marker.
    if (!rev.hasAnnotation("assembly_reverse"))
      rev.addAnnotation("assembly_reverse", null);
    else
      rev.removeAnnotation("assembly_reverse");

    rev.endNoUndoBlock();
    return rev;
  }

  private AssemblySequenceCluster getReassembledContig(List<Sequence> sequenceList,
      ReferenceAssembler referenceAssembler, SequenceCluster contig, int stringency, int
      minimumLength, ApplicationContext context, TemporaryObjectManager tom)
  throws InterruptedException {
    // Reverse the contig if most matches are reversed
    reverseIfMostReversed(contig);

    contig.getMainSequence().setName("Consensus");
    // The contig is now used as reference.
    // Reassemble the sequences in the contig using referenceAssembler.

    List<Sequence> list = new ArrayList<Sequence>();
    int n = contig.getMatchCount();
    for (int j = 0; j < n; j++) {
      int num = Integer.parseInt(contig.getMatch(j).getSequence().getName());
      Sequence sequence = sequenceList.get(num);
      // A sequence flipped during joining is fed to the reference assembler reverse-complemented
      // and tagged, so its orientation matches the contig.
      if (isReversed[map[num]]) {
        // Mark sequences that are reversed relative to contig,
        // so they can be reversed back or used straight after
        // reassembling them against the new reference (consensus).
        sequence = SequenceTools.getReverseComplement(sequence);
        sequence.startNoUndoBlock();
        sequence.addAnnotation(REVERSED_BEFORE_REFERENCE_ASSEMBLY_KEY, null);
        sequence.endNoUndoBlock();
      }
      list.add(sequence);
    }
    Sequence v = (Sequence) contig.getMainSequence().createObject();
    AssemblySequenceCluster reAssembled = referenceAssembler.assemble(
        v, list, stringency, minimumLength, true, context, tom);

    if (reAssembled == null) return null;
    
    // update history

    reAssembled.getHistory().clear();
    // The history is reset to just the construct entry of the joined contig.
    reAssembled.getHistory().setConstructEntry(contig.getHistory().getConstructEntry());
    reAssembled.startNoUndoBlock();

    // update consensus
    SequenceClusterConflictTools.updateMainSequence(reAssembled, conflictResolutionMode, null);
    int n1 = reAssembled.getMatchCount();
    for (int j = 0; j < n1; j++) {
      Sequence sequence = reAssembled.getMatch(j).getSequence();
      // For tagged sequences the assembly_reverse marker is toggled and the temporary tag removed,
      // leaving the marker to reflect orientation against the input.
      if (sequence.hasAnnotation(REVERSED_BEFORE_REFERENCE_ASSEMBLY_KEY)) {
        if (!sequence.hasAnnotation("assembly_reverse"))
          sequence.addAnnotation("assembly_reverse", null);
        else
          sequence.removeAnnotation("assembly_reverse");
        sequence.removeAnnotation(REVERSED_BEFORE_REFERENCE_ASSEMBLY_KEY);
      }
    }

    reAssembled.endNoUndoBlock();
    reAssembled.getMainSequence().getSelection().setRegion(null);
    return reAssembled;
  }
}
