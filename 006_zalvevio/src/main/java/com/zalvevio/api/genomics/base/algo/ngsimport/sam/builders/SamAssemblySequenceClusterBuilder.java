/*
 * Turns the matches collected for each reference sequence into assembly sequence clusters.
 * startConsuming registers one match consumer per reference with the shared build manager, giving
 * each the reference length and marking it circular when the reference is not linear.
 * getMatchConsumer and getMatchConsumerCount hand those consumers to the base class while reads
 * are fed in. finishReadMapping takes the per-reference builders in reference order and copies
 * each reference into a standalone sequence. It writes either a cluster or an empty entry into a
 * temporary target, then returns the target's cluster source together with the total read count.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuildManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.genomics.base.algo.assembly.io.DefaultAssemblySequenceClusterTarget;

import java.util.List;

public class SamAssemblySequenceClusterBuilder extends AbstractSamReadMapBuilder<AssemblySequenceClusterSource> {

  private static final SequenceFactory FACTORY = FactoryManager.getInstance().getSequenceFactory();
  private static final SequenceClusterFactory CLUSTER_FACTORY = FactoryManager.getInstance().getSequenceClusterFactory();
  /**
   * Each instance has its own build manager. Its consumers are created in startConsuming and its
   * builders are taken once in finishReadMapping, so consuming has to start before any match
   * arrives and finish only after every read has been added.
   */
  private final SequenceClusterBuildManager buildManager = CLUSTER_FACTORY.createBuildManager();


  public SamAssemblySequenceClusterBuilder(String baseName, boolean saveUnmapped) {
    super(baseName, saveUnmapped);
  }

  @Override
  protected Pair<AssemblySequenceClusterSource, Long> finishReadMapping(Activity pm) throws InterruptedException {
    TemporaryObjectManager objectManager = new TemporaryObjectManager();
    DefaultAssemblySequenceClusterTarget target = new DefaultAssemblySequenceClusterTarget(objectManager, false);

    List<SequenceClusterBuilder> builders = buildManager.finishConsuming();
    long totalReadCount = 0;
    for (SequenceClusterBuilder builder : builders) {
      totalReadCount += builder.getReadCount();
    }
    // When no reference received a read, every builder is cleaned up and the method returns a null
    // source with a count of zero, without opening the target.
    if (totalReadCount == 0) {
      for (SequenceClusterBuilder builder : builders) {
        builder.cleanup();
      }
      return Pair.of(null, 0L);
    }
    // The target is told up front how many entries will follow, one per builder.
    target.start(builders.size());
    // The builder list follows the order in which startConsuming added consumers, one per
    // reference, so position n in the list is reference n for getMainSequence and getRefName.
    int index = 0;
    for (SequenceClusterBuilder clusterBuilder : builders) {
      int readCount = clusterBuilder.getReadCount();

      SymbolSource main = getMainSequence(index);
      Sequence copy = copyToSequence(main, getRefName(index));
      if (0 < readCount) {
        clusterBuilder.setMainSequence(copy);
        // The progress weight is this reference's share of all reads; for example, 250 of 1000
        // reads gives a child activity weighted 0.25.
        AssemblySequenceCluster cluster = clusterBuilder.createReferenceAssemblyResult(copy.getName(), ConflictResolutionMode.DEFAULT, false, pm.getChildActivity((double) readCount / (double) totalReadCount));
        target.put(cluster);
      } else {
        // A builder with no reads is freed, but its reference is still recorded as an empty entry
        // so it appears in the output.
        clusterBuilder.cleanup();
        target.putEmpty(copy);
      }
      index++;

    }

    target.end();

    AssemblySequenceClusterSource res = null;
    if (target.getClusterCount() != 0) { //If no read mapped the target will still be opened and closed, but no contigs will be build.
      res = target.getClusterSource();
    }

    if (isBisulfite) {
      res.startNoUndoBlock();
      res.addAnnotation("BISULFITE", null);
      res.endNoUndoBlock();
    }

    return Pair.of(res, totalReadCount);
  }

  /**
   * A BasicSequence is handed straight to the factory, and the name argument is used only for
   * other symbol sources. Those are streamed into a builder in chunks of 500,000 bytes, and only
   * the prefix that fill reports as written is appended on each pass.
   */
  private Sequence copyToSequence(SymbolSource s, String name) {

    if (s instanceof BasicSequence) {
      return FACTORY.createSequence((BasicSequence) s);
    }

    SequenceBuilder seqBuilder = FACTORY.createBuilder();
    seqBuilder.setName(name);
    seqBuilder.setAlphabet(s.getAlphabet());
    byte[] buffer = new byte[500_000];
    BulkByteIterator it = s.getSymbolIterator();
    while (it.hasNext()) {
      int length = it.fill(buffer);
      seqBuilder.addSequenceData(buffer, 0, length);
    }
    return seqBuilder.finish();
  }

  @Override
  protected void startConsuming() {
    // Consumers are added in reference order, which makes the reference number used by
    // getMatchConsumer the index into the manager's consumers.
    for (SymbolSource reference : referenceInfos.getReferenceSequences()) {
      buildManager.addMatchConsumer(reference.getLength(), !reference.isLinear());
    }
    buildManager.startConsuming();
  }

  @Override
  protected MatchConsumer getMatchConsumer(int referenceNumber) {
    return buildManager.getMatchConsumer(referenceNumber);
  }

  @Override
  protected int getMatchConsumerCount() {
    return buildManager.getMatchConsumerCount();
  }

  @Override
  public void cleanup() {
    // The base class state is released first, then the manager's consumers and builders.
    super.cleanup();
    buildManager.cleanup();
  }

}
