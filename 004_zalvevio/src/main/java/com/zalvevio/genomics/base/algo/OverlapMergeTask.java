/*
 * Merges consecutive read pairs from one slice [from, end) of a nucleotide sequence list and
 * collects merged reads, unmerged reads and statistics in an OverlapMergeResult. call walks the
 * slice two reads at a time and passes each pair to a PairedReadOverlapAligner, with the result as
 * callback so the aligner can record the score and both overlap starts. For each merged pair the
 * result then tags both reads with an overlap feature at those recorded starts, so the mark
 * methods must run after the align call for the same pair. Each task builds its own aligner, so
 * its reusable matrices are never shared between tasks.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.parameter.interpreters.MergeOverlappingPairsInterpreter;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class OverlapMergeTask implements Callable<OverlapMergeTask.OverlapMergeResult> {


  public OverlapMergeTask(NucleotideSequenceList input, int from, int end, MergeOverlappingPairsInterpreter parameters, Activity activity) {

    // Only end is checked against the list size; an end past the list is rejected here, before any
    // work starts.
    if( end > input.size() ) {
      throw new IllegalArgumentException("End (" + end + ") larger than sequence lsit size (" + input.size() + ")");
    }
    
    this.start = from;
    this.end = end;
    this.sequences = input;
    this.activity = activity;

    // A match scores 1, the two costs are negated into penalties, maxUnalignedEnd becomes the band
    // width and minScore the acceptance threshold.
    this.aligner = new PairedReadOverlapAligner(
            1,
            -parameters.misMatchCost.get(),
            -parameters.gapCost.get(),
            parameters.maxUnalignedEnd.get(),
            parameters.minScore.get());
  }

  @Override
  public OverlapMergeResult call() throws Exception {

    final OverlapMergeResult result = new OverlapMergeResult();

    // Pairs are formed from the view's own positions 0-1, 2-3 and so on, so an odd start pairs
    // reads across the list's pair boundaries.
    List<BasicSequence> list = sequences.asIoListofBasicSequences().subList(start,end);
    Iterator<BasicSequence> it = list.iterator();
    int index = 0;
    while(it.hasNext()) {
      BasicSequence forward = it.next();
      try {
        // An odd number of reads leaves the last forward read without a mate; this stops the task
        // after the earlier pairs were already added to the result.
        if (!it.hasNext()) {
          throw new AlgoException("Invalid number of reads in sequence list expected event number of reads");
        }
      } catch(Exception e) {
        throw unwrap(e);
      }
      BasicSequence reverse = it.next();

      // Passing result as callback records the pair's score even when no merged read comes back.
      BasicSequence merged = aligner.align(forward, reverse, result);

      try {
        if (merged == null) {

          result.addUnmerged(forward, reverse);

        } else {

          // The overlap features go onto sequences created from each read through the factory, and
          // these are what addMerged stores.
          BasicSequence mergedForward = sequenceFactory.createBasicSequence(forward);
          result.markFirstOverlap(mergedForward);

          BasicSequence mergedReverse = sequenceFactory.createBasicSequence(reverse);
          result.markSecondOverlap(mergedReverse);

          result.addMerged(mergedForward, mergedReverse, merged);
        }
      } catch(Exception e) {
        throw unwrap(e);
      }


      try {
        ++index;
        // True when index is a multiple of 1024, so stop checks and progress updates happen once
        // every 1024 pairs.
        if( (index & 1023) == 0 ) {
          activity.checkStop();
          activity.setProgress( (double)index / (end-start));
        }
      } catch( Exception e) {
        throw unwrap(e);
      }

    }

    activity.setProgress(1.0);
    return result;
  }

  /**
   * Returns its argument unchanged, so each catch rethrows the original exception out of call.
   */
  private static Exception unwrap(Exception e) {
    return e;
  }


  public static class OverlapMergeResult implements PairedReadOverlapAligner.AlignmentCallback {

    /**
     * Counts two reads per merged pair; the overlap length is the combined pair length minus the
     * merged length, e.g. 150 + 150 merged into 250 gives 50.
     */
    public void addMerged(BasicSequence forward, BasicSequence reverse, BasicSequence result) {
      merged.add(result);
      ++mergedReadCount;
      ++mergedReadCount;
      mergedLengths.add(result.getLength());
      int pairLength = forward.getLength() + reverse.getLength();
      pairLengths.add(pairLength);
      overlapLengths.add( pairLength - result.getLength() );
    }

    /**
     * Both reads go to the unmerged list in input order, forward first, and count as two reads.
     */
    public void addUnmerged(BasicSequence forward, BasicSequence reverse) {
      unmerged.add(forward);
      unmerged.add(reverse);
      ++unmergedReadCount;
      ++unmergedReadCount;

    }

    @Override
    public void recordScore(int score) {
      scores.add(score);
    }

    @Override
    public void setFirstOverlapStart(int start) {
      this.firstStart = start;
    }

    @Override
    public void setSecondOverlapStart(int start) {
      this.secondStart = start;
    }


    // Public accessors

    public List<BasicSequence> getMergedSequences() { return merged;}
    public List<BasicSequence> getUnmergedSequences() {return unmerged;}


    /**
     * Drops the stored sequences but keeps the counts and distributions, so a caller can release
     * reads it has already consumed.
     */
    public void clearSequences() {
      merged.clear();
      unmerged.clear();
    }

    public FrequencyDistribution getScores() {return scores;}
    public FrequencyDistribution getPairLengths(){return pairLengths;}
    public FrequencyDistribution getOverlapLengths() {return overlapLengths;}
    public FrequencyDistribution getMergedLengths() {return mergedLengths;}

    public int getMergedReadCount() { return mergedReadCount;}
    public int getUnmergedReadCount() { return unmergedReadCount;}

    private final List<BasicSequence> merged = CreateList.of();
    private final List<BasicSequence> unmerged = CreateList.of();

    private final FrequencyDistribution scores = new FrequencyDistribution();
    private final FrequencyDistribution mergedLengths = new FrequencyDistribution();
    private final FrequencyDistribution pairLengths = new FrequencyDistribution();
    private final FrequencyDistribution overlapLengths = new FrequencyDistribution();

    private int mergedReadCount = 0;
    private int unmergedReadCount = 0;

    /**
     * Set by the aligner during align and read afterwards by the mark methods; they always hold
     * the values for the most recent pair.
     */
    private int firstStart;
    private int secondStart;

    public void markFirstOverlap(BasicSequence sequence) {
      addOverlapFeature(sequence, firstStart);
    }

    public void markSecondOverlap(BasicSequence sequence) {
      addOverlapFeature(sequence, secondStart);
    }

    /**
     * For ClcObject sequences the feature is added inside a no-undo block.
     */
    private void addOverlapFeature(BasicSequence sequence, int start) {
      Feature ramp_forward;

      ramp_forward = new Feature("Overlap", new Region(start, sequence.getLength(), Region.Strand.PLUS),"Overlap");
      if( sequence instanceof  ClcObject) {
        ((ClcObject)sequence).startNoUndoBlock();
      }
      sequence.addFeature(ramp_forward);
      if( sequence instanceof  ClcObject) {
        ((ClcObject)sequence).endNoUndoBlock();
      }
    }
  }

  private final Activity activity;
  private final int start;
  private final int end;
  private final NucleotideSequenceList sequences;

  private final PairedReadOverlapAligner aligner;

  private static final SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();
}
