/*
 * Builds an output read mapping for a genome one chromosome at a time, collecting each
 * chromosome's matches in a sequence-cluster builder and then turning them into a finished
 * cluster. Per-chromosome state is held in parallel arrays indexed by the input genome's
 * chromosome index: a builder while matches are added, then a finished cluster, plus a name and a
 * conflict resolution mode fixed at construction. A slot goes from empty to builder
 * (createReadMappletBuilder) to cluster (finishReadMappletBuilder or finalizeReadMappletBuilder),
 * and addCloneOfInputReadMapplet runs that whole path by copying the input's matches.
 * finalizeReadMapping needs a cluster for every chromosome and hands them all to one output
 * object, after which the mutating methods throw; cleanup releases whatever is still held.
 */
package com.zalvevio.genomics.base.algo.localrealignment.algo;

import com.zalvevio.api.base.math.misc.Targets;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.ClcFactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MatchListUpdateHandle;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConflictTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterTools;

import java.util.Iterator;
import java.util.List;

public class ReadMappingBuilderForClusters implements ReadMappingBuilder {

  /**
   * Both factories are fetched once from the FactoryManager singleton when the class loads and are
   * shared by all instances.
   */
  private final static SequenceClusterFactory CLUSTER_FACTORY =
          FactoryManager.getInstance().getSequenceClusterFactory();
  private final static SequenceFactory SEQUENCE_FACTORY =
          FactoryManager.getInstance().getSequenceFactory();

  private final Genome inputGenome;
  private final ReadMapping inputReadMapping;
  /**
   * Non-null only between createReadMappletBuilder and the finish or finalize call for that
   * chromosome, which sets it back to null.
   */
  private final SequenceClusterBuilder[] mappletBuilders;
  /**
   * Holds the finished cluster for each chromosome until finalizeReadMapping moves it into the
   * output and nulls the slot.
   */
  private final AssemblySequenceCluster[] mapplets;
  private final String[] mappletNames;
  private final ConflictResolutionMode[] conflictResolutionModes;
  /**
   * Stays null until finalizeReadMapping succeeds, so a non-null value doubles as the "already
   * finalized" flag checked by checkReadMappingNotFinalizedYet.
   */
  private ReadMappingObject outputReadMappingObject;

  /**
   * Sizes every array by the genome's chromosome count, so index i in each array refers to
   * chromosome i of the input genome and of the input read mapping.
   */
  ReadMappingBuilderForClusters(ReadMappingTools.ReadMappingAndGenome input) {
    this.inputGenome = input.genome;
    this.inputReadMapping = input.readMapping;
    this.mappletBuilders = new SequenceClusterBuilder[this.inputGenome.size()];
    this.mapplets = new AssemblySequenceCluster[this.inputGenome.size()];
    this.mappletNames = new String[this.inputGenome.size()];
    this.conflictResolutionModes = new ConflictResolutionMode[this.inputGenome.size()];
    for (int chromoIndex = 0; chromoIndex < this.inputGenome.size(); ++chromoIndex) {
      SymbolSource mainSequence = this.inputReadMapping.getMainSequence(chromoIndex);
      MatchList matchList = this.inputReadMapping.getMatchList(chromoIndex);
      // The main sequence name is the default; it is replaced only when the input match list is a
      // SequenceCluster with a non-empty name.
      this.mappletNames[chromoIndex] = mainSequence.getName();
      if ((matchList != null) && (!StringTools.isEmptyOrNull(matchList.getName())) &&
              ((matchList instanceof SequenceCluster))) {
        this.mappletNames[chromoIndex] = matchList.getName();
      }
      // Starts at DEFAULT and keeps it unless the input cluster carries a conflict resolution
      // annotation; non-cluster or null match lists always get DEFAULT.
      this.conflictResolutionModes[chromoIndex] = ConflictResolutionMode.DEFAULT;
      if (((matchList instanceof SequenceCluster))) {
        SequenceCluster sc = (SequenceCluster)matchList;
        ConflictResolutionMode crm = SequenceClusterConflictTools.getConflictResolutionModeAnnotation(sc);
        if (crm != null) {
          this.conflictResolutionModes[chromoIndex] = crm;
        }
      }
    }
  }

  /**
   * Resolves the caller's chromosome to the input genome's compatible chromosome to find its
   * index, and refuses if that slot already holds a builder or a finished cluster, so each
   * chromosome gets at most one builder.
   */
  public MatchConsumer createReadMappletBuilder(Chromosome chromosome) {
    checkReadMappingNotFinalizedYet();
    Chromosome chromo = this.inputGenome.getCompatibleChromosome(chromosome);
    int chromoIndex = this.inputGenome.indexOf(chromo);
    if (this.mappletBuilders[chromoIndex] != null) {
      throw new RuntimeException("Cluster builder for chromosome " + chromo.getName() + " was already created!");
    }
    if (this.mapplets[chromoIndex] != null) {
      throw new RuntimeException("Cluster builder for chromosome " + chromo.getName() + " was already finished!");
    }
    SymbolSource mainSequence = this.inputReadMapping.getMainSequence(chromoIndex);
    // The builder's reference is a sequence created from the input's main sequence for this
    // chromosome; the builder is stored so later calls can find it by index.
    this.mappletBuilders[chromoIndex] = CLUSTER_FACTORY.createBuilder(SEQUENCE_FACTORY.createSequence(mainSequence));
    return this.mappletBuilders[chromoIndex];
  }

  /**
   * Needs a live builder and no finished cluster; produces a sorted cluster under the stored name
   * and returns it as a MatchList the caller can keep working on.
   */
  public MatchList finishReadMappletBuilder(Chromosome chromosome, Activity activity) throws InterruptedException {
    checkReadMappingNotFinalizedYet();
    Chromosome chromo = this.inputGenome.getCompatibleChromosome(chromosome);
    int chromoIndex = this.inputGenome.indexOf(chromo);
    if (this.mappletBuilders[chromoIndex] == null) {
      throw new RuntimeException("Cluster builder for chromosome " + chromo.getName() + " was not created yet!");
    }
    if (this.mapplets[chromoIndex] != null) {
      throw new RuntimeException("Cluster builder for chromosome " + chromo.getName() + " was already finished!");
    }
    this.mapplets[chromoIndex] = this.mappletBuilders[chromoIndex].createSortedCluster(this.mappletNames[chromoIndex], activity);
    // Clearing the builder puts the slot in the finished state, so a later
    // finalizeReadMappletBuilder takes the re-sort branch rather than building again.
    this.mappletBuilders[chromoIndex] = null;
    return this.mapplets[chromoIndex];
  }

  /**
   * Needs a finished cluster; re-sorts its matches by alignment start and reinstalls derivatives
   * using this chromosome's conflict resolution mode.
   */
  public void updateFinishedReadMappletBuilder(Chromosome chromosome, Activity activity) throws InterruptedException {
    checkReadMappingNotFinalizedYet();
    Chromosome chromo = this.inputGenome.getCompatibleChromosome(chromosome);
    int chromoIndex = this.inputGenome.indexOf(chromo);
    if (this.mapplets[chromoIndex] == null) {
      throw new RuntimeException("Cluster builder for chromosome " + chromo.getName() + " was not finished yet!");
    }
    MatchListUpdateHandle mluh = ClcFactoryManager.getInstance().getMatchListFactory().createUpdateHandle(
            this.mapplets[chromoIndex], this.conflictResolutionModes[chromoIndex], false);
    // The sort runs inside a no-undo block, so the change is bracketed by startNoUndoBlock and
    // endNoUndoBlock on the same cluster.
    this.mapplets[chromoIndex].startNoUndoBlock();
    // Targets.nullTarget() is passed as the output target, so whatever would be written there is
    // discarded.
    mluh.sortMatchesAndInstallDerivatives(SequenceClusterTools.ALIGNMENT_START_COMPARATOR, Targets.nullTarget(), activity);
    this.mapplets[chromoIndex].endNoUndoBlock();
  }

  /**
   * Handles three states: a live builder is turned straight into a reference assembly result; a
   * finished cluster is re-sorted as in updateFinishedReadMappletBuilder; a slot with neither
   * throws IllegalStateException.
   */
  public void finalizeReadMappletBuilder(Chromosome chromosome, Activity activity) throws InterruptedException {
    checkReadMappingNotFinalizedYet();
    Chromosome chromo = this.inputGenome.getCompatibleChromosome(chromosome);
    int chromoIndex = this.inputGenome.indexOf(chromo);
    if (this.mappletBuilders[chromoIndex] != null) {
      this.mapplets[chromoIndex] = this.mappletBuilders[chromoIndex].createReferenceAssemblyResult(this.mappletNames[chromoIndex], this.conflictResolutionModes[chromoIndex], false, activity);
      this.mappletBuilders[chromoIndex] = null;
    } else if (this.mapplets[chromoIndex] != null) {
      MatchListUpdateHandle mluh = ClcFactoryManager.getInstance().getMatchListFactory().createUpdateHandle(
              this.mapplets[chromoIndex], this.conflictResolutionModes[chromoIndex], false);
      this.mapplets[chromoIndex].startNoUndoBlock();
      mluh.sortMatchesAndInstallDerivatives(SequenceClusterTools.ALIGNMENT_START_COMPARATOR, Targets.nullTarget(), activity);
      this.mapplets[chromoIndex].endNoUndoBlock();
    } else {
      throw new IllegalStateException();
    }
    // Both branches end here, so the stored name is applied whether the cluster was just built or
    // only re-sorted.
    this.mapplets[chromoIndex].startNoUndoBlock();
    this.mapplets[chromoIndex].setName(this.mappletNames[chromoIndex]);
    this.mapplets[chromoIndex].endNoUndoBlock();
  }

  /**
   * Copies the input mapping's matches for one chromosome into a new builder and finalizes it; the
   * slot must still be untouched, so this cannot be mixed with a manual create or finish for the
   * same chromosome.
   */
  public void addCloneOfInputReadMapplet(Chromosome chromosome, Activity activity) throws InterruptedException {
    checkReadMappingNotFinalizedYet();
    Chromosome chromo = this.inputGenome.getCompatibleChromosome(chromosome);
    int chromoIndex = this.inputGenome.indexOf(chromo);
    if (this.mappletBuilders[chromoIndex] != null) {
      throw new RuntimeException("Cluster builder for chromosome " + chromo.getName() + " was alread created!");
    }
    if (this.mapplets[chromoIndex] != null) {
      throw new RuntimeException("Cluster builder for chromosome " + chromo.getName() + " was already finished!");
    }
    // The activity is split into two equal halves, one for copying and one for the final build.
    Activity copyActivity = activity.getChildActivity(0.5D);
    Activity finishActivity = activity.getChildActivity(0.5D);
    MatchConsumer consumer = createReadMappletBuilder(chromo);
    MatchList inputMatchList = this.inputReadMapping.getMatchList(chromoIndex);
    // A null or empty input match list skips copying entirely, so the chromosome still ends up
    // with an empty finalized cluster.
    if ((inputMatchList != null) && (inputMatchList.getMatchCount() > 0)) {
      List<ReadGroup> readGroups = inputMatchList.getReadGroups();
      Iterator<ScatteredLocalAlignment> inputMatchIter = inputMatchList.iterator();
      int inputMatchCount = inputMatchList.getMatchCount();
      int matchCounter = 0;
      while (inputMatchIter.hasNext()) {
        ScatteredLocalAlignment match = inputMatchIter.next();
        int readGroupIndex = match.getReadGroupIndex();
        // Read group index 0 means no read group; any other index is one-based into the list, so
        // index 2 maps to readGroups.get(1).
        ReadGroup readGroup = readGroupIndex == 0 ? null : readGroups.get(readGroupIndex - 1);
        consumer.addCloneOf(match, readGroup);
        // Progress is reported only on every 1024th match (1024, 2048, ...) to keep the per-match
        // cost low.
        if (++matchCounter % 1024 == 0) {
          copyActivity.setProgress(matchCounter, inputMatchCount);
        }

      }

    }

    // Forces the copy half to complete even when fewer than 1024 matches, or none, were copied.
    copyActivity.setProgress(1.0D);
    // The builder is still live here, so finalizing takes the build branch and produces the
    // reference assembly result.
    finalizeReadMappletBuilder(chromosome, finishActivity);
  }

  /**
   * Only the first call does any work; repeat calls return the same object. Every chromosome must
   * have a cluster, so a chromosome left as a live builder or never started makes this throw.
   */
  public ReadMappingObject finalizeReadMapping() {
    if (this.outputReadMappingObject == null) {
      for (int chromoIndex = 0; chromoIndex < this.inputGenome.size(); ++chromoIndex) {
        String chromoName = this.inputGenome.chromosome(chromoIndex).getName();
        if (this.mapplets[chromoIndex] == null) {
          throw new RuntimeException("Missing cluster for chromosome " + chromoName + "!");
        }
      }
      // With a single chromosome the cluster itself becomes the output; with several they are
      // wrapped in a cluster list in genome order.
      if (this.inputGenome.size() == 1) {
        this.outputReadMappingObject = this.mapplets[0];
        this.mapplets[0] = null;
      } else {
        SequenceClusterListBuilder clusterListBuilder = CLUSTER_FACTORY.createListBuilder();
        for (int chromoIndex = 0; chromoIndex < this.inputGenome.size(); ++chromoIndex) {
          clusterListBuilder.add(this.mapplets[chromoIndex]);
          // Each handed-off slot is nulled so cleanup will not touch clusters now owned by the
          // output.
          this.mapplets[chromoIndex] = null;
        }
        this.outputReadMappingObject = clusterListBuilder.finish();
      }
    }
    return this.outputReadMappingObject;
  }

  private void checkReadMappingNotFinalizedYet() {
    if (this.outputReadMappingObject != null) {
      throw new RuntimeException("Read mapping was finalized already!");
    }
  }

  /**
   * Releases anything still held: live builders get their own cleanup, and each remaining cluster
   * gets a paired usage increase and decrease before its slot is dropped.
   */
  public void cleanup() {
    for (int chromoIndex = 0; chromoIndex < this.inputGenome.size(); ++chromoIndex) {
      if (this.mappletBuilders[chromoIndex] != null) {
        this.mappletBuilders[chromoIndex].cleanup();
        this.mappletBuilders[chromoIndex] = null;
      }
      if (this.mapplets[chromoIndex] != null) {
        this.mapplets[chromoIndex].increaseUsage();
        this.mapplets[chromoIndex].decreaseUsage();
        this.mapplets[chromoIndex] = null;
      }
    }
  }
}
