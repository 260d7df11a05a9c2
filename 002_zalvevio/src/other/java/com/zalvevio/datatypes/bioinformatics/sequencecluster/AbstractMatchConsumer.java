package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Triple;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignmentTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchDescriptor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.cas.CasTools;

/**
 * Base class for match consumers: creates the packed alignments, resolves read groups and
 * counts the accepted matches.
 */
abstract class AbstractMatchConsumer implements MatchConsumer2 {

  /**
   * Looked up once, at construction; every clone is made through this factory.
   */
  private final SequenceClusterFactory sequenceClusterFactory;
  /**
   * These counters advance only for alignments that isAccepted lets through.
   */
  private int matchCount;
  private int readCount;
  private boolean disposed;

  AbstractMatchConsumer(){
    sequenceClusterFactory = FactoryManager.getInstance().getSequenceClusterFactory();
    matchCount = 0;
    readCount = 0;
    disposed = false;
  }

  /**
   * Accepts and stores a match on a sequence.
   *
   * @param seq Sequence
   * @param descriptor Match descriptor
   * @return A scattered local alignment representing this match
   * @throws IllegalStateException If the consumer has been disposed.
   */
  public final ScatteredLocalAlignment addMatch(BasicSequence seq, MatchDescriptor descriptor){
    // A descriptor with gap positions goes through the spliced path, which needs the unpacked
    // deletion arrays. Without gaps, the packed info is used directly.
    if (descriptor.getGapPositions() != null) {
      final Triple<boolean[], Integer, boolean[]> load = CasTools.getLocalAlignmentInfo(descriptor.getMatchData(), 0);
      return addSplicedMatch(
              seq,
              descriptor.getMultiMatchCount(),
              descriptor.getReferencePosition(),
              load.left(),
              load.middle(),
              load.right(),
              descriptor.getGapPositions(),
              descriptor.getGapSizes());
    } else {
      // Disposal is checked before the sequence's read group annotation is rewritten, so a
      // disposed consumer leaves the sequence untouched.
      try {ensureNotDisposed();} catch(IllegalArgumentException x){throw x;}
      resolveReadGroupIndex(seq);
      final CasTools.PackedLocalAlignmentInfo load = CasTools.getPackedLocalAlignmentInfo(descriptor.getMatchData(), 0);
      final PackedLocalAlignment match =
              new PackedLocalAlignment(
              seq,
              descriptor.getMultiMatchCount(),
              descriptor.getReferencePosition(),
              load);
      recordAlignment(match);
      return match;
    }
  }

  /**
   * Accepts and stores a paired match on two sequences.
   *
   * @param leftSeq Left sequence
   * @param leftDescriptor Left match descriptor
   * @param rightSeq Right sequence
   * @param rightDescriptor Right match descriptor
   * @return A paired end local alignment representing this match
   * @throws IllegalStateException If the consumer has been disposed or the read groups of the pair differ.
   */
  public final PairedEndLocalAlignment addPairedMatch(
          BasicSequence leftSeq,
          MatchDescriptor leftDescriptor,
          BasicSequence rightSeq,
          MatchDescriptor rightDescriptor){
    // The packed pair form is used only when neither mate has gaps. One spliced mate sends both
    // through the spliced path.
    if (leftDescriptor.getGapPositions() == null && rightDescriptor.getGapPositions() == null) {
      try {ensureNotDisposed();} catch(IllegalArgumentException x){throw x;}
      final CasTools.PackedLocalAlignmentInfo leftLoad = CasTools.getPackedLocalAlignmentInfo(leftDescriptor.getMatchData(), 0);
      final CasTools.PackedLocalAlignmentInfo rightLoad = CasTools.getPackedLocalAlignmentInfo(rightDescriptor.getMatchData(), 0);
      // This also rewrites both mates' read group annotations. On a mismatch both are already
      // rewritten when the IllegalStateException is thrown.
      checkPairedReadGroups(leftSeq, rightSeq);
      final PackedPairedEndLocalAlignment match =
              new PackedPairedEndLocalAlignment(
              leftDescriptor.getMultiMatchCount(),
              leftSeq, leftDescriptor.getReferencePosition(), leftLoad,
              rightSeq, rightDescriptor.getReferencePosition(), rightLoad);
      recordAlignment(match);
      return match;
    } else {
      // Disposal and read groups for this path are checked inside addPairedSpliceMatch.
      Triple<boolean[], Integer, boolean[]> leftLoad =
              CasTools.getLocalAlignmentInfo(leftDescriptor.getMatchData(), 0);
      Triple<boolean[], Integer, boolean[]> rightLoad =
              CasTools.getLocalAlignmentInfo(rightDescriptor.getMatchData(), 0);
      return addPairedSpliceMatch(
              leftDescriptor.getMultiMatchCount(),
              leftSeq,
              leftDescriptor.getReferencePosition(),
              leftLoad.left(),
              leftLoad.middle(),
              leftLoad.right(),
              leftDescriptor.getGapPositions(),
              leftDescriptor.getGapSizes(),
              rightSeq,
              rightDescriptor.getReferencePosition(),
              rightLoad.left(),
              rightLoad.middle(),
              rightLoad.right(),
              rightDescriptor.getGapPositions(),
              rightDescriptor.getGapSizes()
      );
    }
  }

  /**
   * Accepts and stores a match on a sequence.
   *
   * @param sequence Sequence
   * @param multiMatchCount Multi match count
   * @param referencePosition starting reference position
   * @param startDeletions deletions at the start
   * @param lenAfterDeletions how long the alignment is after deletions at the start
   * @param endDeletions deletions at the end
   * @throws IllegalStateException If the consumer has been disposed.
   */
  public final LocalAlignment addMatch(
          BasicSequence sequence,
          int multiMatchCount,
          int referencePosition,
          boolean[] startDeletions,
          int lenAfterDeletions,
          boolean[] endDeletions) {
    try {
      ensureNotDisposed();
    } catch(IllegalArgumentException x) {
      throw x;
    }
    resolveReadGroupIndex(sequence);
    final PackedLocalAlignment match = new PackedLocalAlignment(
            sequence,
            multiMatchCount,
            referencePosition,
            startDeletions,
            lenAfterDeletions,
            endDeletions
    );
    recordAlignment(match);
    return match;
  }

  /**
   * Accepts and stores a match on a sequence.
   *
   * @param sequence Sequence
   * @param multiMatchCount Multi match count
   * @param localAlignment matching info
   * @throws IllegalStateException If the consumer has been disposed.
   */
  @Override
  public final LocalAlignment addMatch(
          BasicSequence sequence,
          int multiMatchCount,
          BasicLocalAlignment localAlignment
  ) {
    try {
      ensureNotDisposed();
    } catch(IllegalArgumentException x) {
      throw x;
    }
    resolveReadGroupIndex(sequence);
    final PackedLocalAlignment match = new PackedLocalAlignment(
            sequence,
            multiMatchCount,
            localAlignment
    );
    recordAlignment(match);
    return match;
  }

  /**
   * Accepts and stores a (spliced) match on a sequence.
   *
   * @param sequence Sequence
   * @param multiMatchCount Multi match count
   * @param referencePosition starting reference position
   * @param startDeletions deletions at the start
   * @param lenAfterDeletions how long the alignment is after deletions at the start
   * @param endDeletions deletions at the end
   * @param gapPositions gap positions
   * @param gapSizes length of the gaps
   * @throws IllegalStateException If the consumer has been disposed.
   */
  public final LocalAlignment addSplicedMatch(
          BasicSequence sequence,
          int multiMatchCount,
          int referencePosition,
          boolean[] startDeletions,
          int lenAfterDeletions,
          boolean[] endDeletions,
          int[] gapPositions,
          int[] gapSizes
  ) {
    try {
      ensureNotDisposed();
    } catch(IllegalArgumentException x) {
      throw x;
    }
    resolveReadGroupIndex(sequence);
    MutableScatteredLocalAlignment match = new PackedSplicedLocalAlignment(
            sequence,
            multiMatchCount,
            referencePosition,
            startDeletions,
            lenAfterDeletions,
            endDeletions,
            gapPositions,
            gapSizes
    );
    // A spliced alignment with a single child has no gap left, so it is stored as a plain packed
    // alignment of that child.
    if(match.getChildLocalAlignmentCount() == 1){
      match = new PackedLocalAlignment(
              sequence,
              multiMatchCount,
              match.getChildLocalAlignment(0)
      );
    }
    recordAlignment(match);
    return match;
  }

  /**
   * Accepts and stores a (spliced) paired match on two sequences.
   *
   * @param multiMatchCount Multi match count
   * @param leftSeq First sequence
   * @param leftMatchPosition starting reference position
   * @param leftStartDeletions First seq deletions at the start
   * @param leftLenAfterDeletions First seq how long the alignment is after deletions at the start
   * @param leftEndDeletions First seq deletions at the end
   * @param leftGapPositions First seq gap positions
   * @param leftGapSizes First seq length of the gaps
   * @param rightSeq Right Sequence
   * @param rightMatchPosition Right seq starting reference position
   * @param rightStartDeletions Right seq deletions at the start
   * @param rightLenAfterDeletions Right seq how long the alignment is after deletions at the start
   * @param rightEndDeletions Right seq deletions at the end
   * @param rightGapPositions Right seq gap positions
   * @param rightGapSizes Right seq length of the gaps
   * @throws IllegalStateException If the consumer has been disposed or the read groups of the pair differ.
   */
  public final PairedEndLocalAlignment addPairedSpliceMatch(
          int multiMatchCount,
          BasicSequence leftSeq,
          int leftMatchPosition,
          boolean[] leftStartDeletions,
          int leftLenAfterDeletions,
          boolean[] leftEndDeletions,
          int[] leftGapPositions,
          int[] leftGapSizes,
          BasicSequence rightSeq,
          int rightMatchPosition,
          boolean[] rightStartDeletions,
          int rightLenAfterDeletions,
          boolean[] rightEndDeletions,
          int[] rightGapPositions,
          int[] rightGapSizes
  ) {
    try {
      ensureNotDisposed();
    } catch(IllegalArgumentException x) {
      throw x;
    }
    checkPairedReadGroups(
            leftSeq,
            rightSeq
    );
    final PackedPairedEndSplicedLocalAlignment
            match = new PackedPairedEndSplicedLocalAlignment(
            multiMatchCount,
            leftSeq,
            leftMatchPosition, leftStartDeletions,
            leftLenAfterDeletions,
            leftEndDeletions,
            leftGapPositions,
            leftGapSizes,
            rightSeq,
            rightMatchPosition, rightStartDeletions,
            rightLenAfterDeletions,
            rightEndDeletions,
            rightGapPositions,
            rightGapSizes
    );
    recordAlignment(match);
    return match;
  }

  /**
   * Accepts and stores a paired match on two sequences.
   *
   * @param multiMatchCount Multi match count
   * @param leftSeq First sequence
   * @param leftMatchPosition starting reference position
   * @param leftStartDeletions First seq deletions at the start
   * @param leftLenAfterDeletions First seq how long the alignment is after deletions at the start
   * @param leftEndDeletions First seq deletions at the end
   * @param rightSeq Right Sequence
   * @param rightMatchPosition Right seq starting reference position
   * @param rightStartDeletions Right seq deletions at the start
   * @param rightLenAfterDeletions Right seq how long the alignment is after deletions at the start
   * @param rightEndDeletions Right seq deletions at the end
   * @throws IllegalStateException If the consumer has been disposed or the read groups of the pair differ.
   */
  public final PairedEndLocalAlignment addPairedMatch(
          int multiMatchCount,
          BasicSequence leftSeq,
          int leftMatchPosition,
          boolean[] leftStartDeletions,
          int leftLenAfterDeletions,
          boolean[] leftEndDeletions,
          BasicSequence rightSeq,
          int rightMatchPosition,
          boolean[] rightStartDeletions,
          int rightLenAfterDeletions,
          boolean[] rightEndDeletions
  ) {
    try {
      ensureNotDisposed();
    } catch(IllegalArgumentException x) {
      throw x;
    }
    checkPairedReadGroups(
            leftSeq,
            rightSeq
    );
    final PackedPairedEndLocalAlignment
            match = new PackedPairedEndLocalAlignment(
            multiMatchCount,
            leftSeq,
            leftMatchPosition, leftStartDeletions,
            leftLenAfterDeletions,
            leftEndDeletions,
            rightSeq,
            rightMatchPosition, rightStartDeletions,
            rightLenAfterDeletions,
            rightEndDeletions
    );
    recordAlignment(match);
    return match;
  }

  public ScatteredLocalAlignment addCloneOf(ScatteredLocalAlignment match){
    // A null argument selects the ReadGroup overload, since null cannot convert to int.
    return addCloneOf(match, null);
  }

  public ScatteredLocalAlignment addCloneOf(ScatteredLocalAlignment match, int newMultiMatchCount){
    return addCloneOf(match, newMultiMatchCount, null);
  }

  @Override
  public ScatteredLocalAlignment addCloneOf(ScatteredLocalAlignment match, ReadGroup group){
    try {
      ensureNotDisposed();
    } catch(IllegalArgumentException x) {
      throw x;
    }
    // The factory result must be mutable. Its read group index comes from the given group, not
    // from the source alignment.
    return setReadGroup((MutableScatteredLocalAlignment) sequenceClusterFactory.createLocalAlignment(match), group);
  }

  public ScatteredLocalAlignment addCloneOf(ScatteredLocalAlignment match, int newMultiMatchCount, ReadGroup group){
    try {
      ensureNotDisposed();
    } catch(IllegalArgumentException x) {
      throw x;
    }
    return setReadGroup((MutableScatteredLocalAlignment) sequenceClusterFactory.createLocalAlignment(match, newMultiMatchCount), group);
  }

  public ScatteredLocalAlignment addCloneOf(ScatteredLocalAlignment match, BasicLocalAlignment[] children, ReadGroup group){
    try {
      ensureNotDisposed();
    } catch(IllegalArgumentException x) {
      throw x;
    }
    return setReadGroup((MutableScatteredLocalAlignment) sequenceClusterFactory.createLocalAlignment(match, children), group);
  }

  /**
   * Returns the same object after setting its index and recording it, whether or not it was
   * accepted.
   */
  private <T extends MutableScatteredLocalAlignment> T setReadGroup(T match, ReadGroup group){
    match.setReadGroupIndex(getReadGroupIndexer().indexOf(group));
    recordAlignment(match);
    return match;
  }

  @Override
  public final void checkReadGroupAndAdd(MutableScatteredLocalAlignment alignment){
    try {
      ensureNotDisposed();
    } catch(IllegalArgumentException x) {
      throw x;
    }
    // The index already on the alignment is used. No read group annotation is resolved from the
    // sequence here.
    int index = alignment.getReadGroupIndex();
    try {
      if(!getReadGroupIndexer().hasIndex(index)) {
        throw new IllegalArgumentException(
                "It was attempted to add a match with read group index: " + index + ", but the readgroup indexer: " + getReadGroupIndexer() + " does not cover this index. ");
      }
    } catch(IllegalArgumentException x) {
      throw x;
    }
    recordAlignment(alignment);
  }

  /**
   * A paired alignment counts as one match but two reads. One single match plus one paired match
   * give matchCount 2 and readCount 3.
   */
  private void countMatch(ScatteredLocalAlignment sa) {
    try {
      matchCount++;
      readCount++;
      if(sa instanceof PairedEndLocalAlignment) {
        readCount++;
      }
    } catch(IllegalArgumentException x) {
      throw x;
    }
  }

  /**
    * @return the number of matches accepted so far.
   */
  public final int getMatchCount() {
    // The counts cannot be read after cleanup; this throws IllegalStateException.
    ensureNotDisposed();
    return matchCount;
  }

  /**
    *@return the number of reads accepted so far
   */
  public final int getReadCount(){
    ensureNotDisposed();
    return readCount;
  }

  /** Same as {@link #cleanup()} */
  @Deprecated
  public final void dispose(){
    cleanup();
  }

  /**
   * Release resources and prevent further additions.
   * @pre Not disposed.
   * @post is disposed.
   */
  @Override
  public final void cleanup() {
    // A second call throws IllegalStateException. The flag is set before releaseResources, so
    // later additions fail even if the release throws.
    ensureNotDisposed();
    disposed = true;
    releaseResources();
  }

  final void ensureNotDisposed(){
    try {
      if(disposed){
        failIfDisposed();
      }
    } catch(IllegalArgumentException x) {
      throw x;
    }
  }

  /**
   * Replace the read group annotation of a sequence by its read group index.
   *
   * @return the read group index, or 0 if the sequence has no read group
   */
  private int resolveReadGroupIndex(BasicSequence seq) {
    // The "_RGO_" annotation is replaced by the "_RGI_" index. A sequence without "_RGO_" returns
    // 0 unchanged. This includes one already resolved by an earlier call, since that call removed
    // "_RGO_".
    ReadGroup rg = (ReadGroup) seq.getAnnotation("_RGO_");
    try {
      if(rg == null){
        return 0;
      }
    } catch(IllegalArgumentException x) {
      throw x;
    }
    int index = getReadGroupIndexer().indexOf(rg);
    // start a no-undo block around the annotation change
    if(seq instanceof ClcObject){
      ((ClcObject) seq).startNoUndoBlock();
    }
    try {
      seq.addAnnotation("_RGI_", index);
      seq.removeAnnotation("_RGO_");
      if(seq instanceof ClcObject){
        ((ClcObject) seq).endNoUndoBlock();
      }
      return index;
    } catch(IllegalArgumentException x){
      throw x;
    }
  }

  /**
   * Check that paired reads have agreeing readgroups; otherwise, throw IllegalStateException.
   */
  private void checkPairedReadGroups(BasicSequence seq1, BasicSequence seq2){
    // Both are resolved before comparing. Two sequences without read groups both give 0 and so
    // agree.
    int i1 = resolveReadGroupIndex(seq1);
    int i2 = resolveReadGroupIndex(seq2);
    try {
      if(i1 != i2) {
        throw new IllegalStateException("Paired sequences do not agree on read group index - index1 = '" + i1 + "', index2 = '" + i2 + "'");
      }
    } catch(IllegalArgumentException x) {
      throw x;
    }
  }

  /**
   * Throw an IllegalStateException signalling that the object has been disposed.
   *
   * @throws IllegalStateException always.
   */
  private void failIfDisposed(){
    throw new IllegalStateException("Match consumer has been disposed");
  }

  /*************************
   * Template methods to be overridden in specific implementations
   *************************/

  /**
   * Answers whether a {@link MutableScatteredLocalAlignment} should be accepted and counted or not.
   * 
   * @return true if m should be accepted, false otherwise.
   */
  abstract boolean isAccepted(MutableScatteredLocalAlignment m);

  /**
   * @return The ReadGroupIndexer of this matchConsumer.
   */
  public abstract ReadGroupIndexer getReadGroupIndexer();

  /**
   * Releases resources after the match consumer has been disposed.
   */
  abstract void releaseResources();

  /**
   * A rejected alignment is not counted. Its sequence, if any, gets one increaseUsage and one
   * matching decreaseUsage.
   */
  private void recordAlignment(MutableScatteredLocalAlignment m){
    if(isAccepted(m)){
      countMatch((ScatteredLocalAlignment) m);
    } else if(m.hasSequence()){
      final Sequence seq = m.getSequence();
      seq.increaseUsage();
      seq.decreaseUsage();
    }
  }

  /**
   * Returns true when the match is in bounds. A multi-wrapped violation logs a warning and returns
   * false; any other violation throws IllegalArgumentException.
   */
  protected final boolean checkMatchBounds(ScatteredLocalAlignment m, int refSize, boolean noTrimmer){
    ScatteredLocalAlignmentTools.MatchBoundsViolation mbv = ScatteredLocalAlignmentTools.checkMatchBounds(m, refSize, noTrimmer);
    if(mbv == null){
      return true;
    }
    // The number is the count of accepted matches so far, with grouping, as in "Match #1,234:
    // ...". This call throws if the consumer is disposed.
    String msg = String.format("Match #%,d: %s", getMatchCount(), mbv.getMessage());
    try {
      if(mbv.isMultiWrapped()) {
        try {
          if(ClcLogger.Algo.isWarnEnabled()) {
            ClcLogger.Algo.warn(msg);
          }
        } catch(IllegalArgumentException x) {
          throw x;
        }
        return false;
      }
    } catch(IllegalArgumentException x) {
      throw x;
    }
    try {
      throw new IllegalArgumentException(msg);
    } catch(IllegalArgumentException x){
      throw x;
    }
  }

}
