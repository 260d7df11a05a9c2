/*
 * Adapts an RnaSeqUnmappedReceiver to the read-consumer interface, so that single reads and read
 * pairs arrive as RnaSeqUnmapped objects. Each put on a target wraps the read or pair and calls
 * onUnmapped. There, the reads are disposed if the receiver does not want unmapped reads, or if it
 * answers IGNORED. Only reads that are Sequence instances are disposed, through
 * TemporaryObjectManager.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.computer;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.math.misc.PairTarget;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;
import com.zalvevio.api.genomics.base.rnaseq.unmapped.RnaSeqUnmapped;
import com.zalvevio.api.genomics.base.rnaseq.unmapped.RnaSeqUnmappedReceiver;

class RnaSeqUnmappedReceiverAsReadConsumer implements CasMatchResult.ReadConsumerIndex {

  private final RnaSeqUnmappedReceiver unmappedReceiver;
  /**
   * Created lazily and then reused. Every read source gets this same target, because the
   * readSource argument is not consulted.
   */
  private SingleReadTarget singleReadTarget;
  private PairedReadsTarget pairedReadsTarget;

  public RnaSeqUnmappedReceiverAsReadConsumer(RnaSeqUnmappedReceiver unmappedReceiver) {
    this.unmappedReceiver = unmappedReceiver;
  }

  @Override
  public Target<BasicSequence> getSingleReadConsumer(MatchCasBuilder.ReadSource readSource) {
    if (singleReadTarget == null) {
      singleReadTarget = new SingleReadTarget();
    }
    return singleReadTarget;
  }

  @Override
  public PairTarget<BasicSequence, BasicSequence> getPairedReadConsumer(MatchCasBuilder.ReadSource readSource) {
    if (pairedReadsTarget == null) {
      pairedReadsTarget = new PairedReadsTarget();
    }
    return pairedReadsTarget;
  }

  /**
   * The targets hold no state or resources, so there is nothing to release.
   */
  @Override
  public void cleanup() {
  }

  private class SingleReadTarget implements Target<BasicSequence> {

    @Override
    public void put(BasicSequence t) {
      onUnmapped(new RnaSeqUnmappedSingle(t));
    }
  }

  private class PairedReadsTarget implements PairTarget<BasicSequence, BasicSequence> {

    @Override
    public void put(BasicSequence left, BasicSequence right) {
      onUnmapped(new RnaSeqUnmappedPair(left, right));
    }
  }

  private void onUnmapped(RnaSeqUnmapped unmapped) {
    // Checked for every read, so wrapped reads are disposed without calling onUnmapped at all when
    // the receiver opts out.
    if (!unmappedReceiver.isConsumeUnmapped()) {
      dispose(unmapped);
      return;
    }
    passToUnmappedReceiver(unmappedReceiver, unmapped);
  }

  /**
   * Static and package-visible, so it can be called without an instance of this consumer.
   */
  static void passToUnmappedReceiver(RnaSeqUnmappedReceiver unmappedReceiver, RnaSeqUnmapped unmapped) {
    final RnaSeqUnmappedReceiver.OnUnmappedOutcome outcome = unmappedReceiver.onUnmapped(unmapped);
    // Only IGNORED triggers disposal, and any other outcome leaves the sequences untouched for the
    // receiver. Because this is a switch on an enum, a null outcome throws a NullPointerException.
    switch (outcome) {
      case IGNORED:
        dispose(unmapped);
        break;
    }
  }

  private static void dispose(RnaSeqUnmapped unmapped) {
    dispose(unmapped.getSequence());
    final BasicSequence sequenceMate = unmapped.getSequenceMate();
    // Single reads report a null mate, so only pairs dispose a second sequence.
    if (sequenceMate != null) {
      dispose(sequenceMate);
    }
  }

  private static void dispose(BasicSequence bs) {
    // A BasicSequence that is not a Sequence is left as it is.
    if (bs instanceof Sequence seq) {
      TemporaryObjectManager.triggerDispose(seq);
    }
  }

  private static class RnaSeqUnmappedSingle implements RnaSeqUnmapped {
    private final BasicSequence sequence;

    public RnaSeqUnmappedSingle(BasicSequence sequence) {
      this.sequence = sequence;
    }

    @Override
    public BasicSequence getSequence() {
      return sequence;
    }

    @Override
    public BasicSequence getSequenceMate() {
      return null;
    }

    @Override
    public boolean isPaired() {
      return false;
    }
  }

  private static class RnaSeqUnmappedPair implements RnaSeqUnmapped {
    private final BasicSequence sequence;
    private final BasicSequence sequenceMate;

    public RnaSeqUnmappedPair(BasicSequence sequence, BasicSequence sequenceMate) {
      this.sequence = sequence;
      this.sequenceMate = sequenceMate;
    }

    @Override
    public BasicSequence getSequence() {
      return sequence;
    }

    @Override
    public BasicSequence getSequenceMate() {
      return sequenceMate;
    }

    @Override
    public boolean isPaired() {
      return true;
    }
  }
}
