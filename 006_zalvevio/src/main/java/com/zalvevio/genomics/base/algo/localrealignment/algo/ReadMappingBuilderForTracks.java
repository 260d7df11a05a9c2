/*
 * Builds an output read mapping as a match track, one tracklet per chromosome, with the same call
 * protocol as the cluster-based builder but with match tracklets in place of clusters.
 * Per-chromosome state lives in parallel arrays indexed by the input genome's chromosome index: a
 * tracklet builder while matches are added, a finished tracklet afterwards, and a name chosen at
 * construction. A slot goes from empty to builder to finished tracklet, and
 * addCloneOfInputReadMapplet does all of that by copying the input's matches. finalizeReadMapping
 * always assembles every tracklet into one match track, after which the mutating methods throw;
 * cleanup releases anything still held.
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
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterTools;

import java.util.Iterator;
import java.util.List;

class ReadMappingBuilderForTracks implements ReadMappingBuilder {

  /**
   * Fetched once from the FactoryManager singleton when the class loads and shared by all
   * instances.
   */
  private final static TrackFactory TRACK_FACTORY =
          FactoryManager.getInstance().getTrackFactory();

  private final Genome inputGenome;
  private final ReadMapping inputReadMapping;
  /**
   * Non-null only between createReadMappletBuilder and the finish or finalize call for that
   * chromosome.
   */
  private final MatchTrackletBuilder[] mappletBuilders;
  /**
   * Holds each finished tracklet until finalizeReadMapping moves it into the match track and nulls
   * the slot.
   */
  private final MatchTracklet[] mapplets;
  private final String[] mappletNames;
  /**
   * Null until finalizeReadMapping succeeds; a non-null value marks the mapping as finalized.
   */
  private ReadMappingObject outputReadMappingObject;

  ReadMappingBuilderForTracks(ReadMappingTools.ReadMappingAndGenome input) {
    this.inputGenome = input.genome;
    this.inputReadMapping = input.readMapping;
    this.mappletBuilders = new MatchTrackletBuilder[this.inputGenome.size()];
    this.mapplets = new MatchTracklet[this.inputGenome.size()];
    this.mappletNames = new String[this.inputGenome.size()];
    for (int chromoIndex = 0; chromoIndex < this.inputGenome.size(); ++chromoIndex) {
      SymbolSource mainSequence = this.inputReadMapping.getMainSequence(chromoIndex);
      MatchList matchList = this.inputReadMapping.getMatchList(chromoIndex);
      // Unlike the cluster variant, any input match list with a non-empty name overrides the main
      // sequence name, whatever its type.
      this.mappletNames[chromoIndex] = mainSequence.getName();
      if ((matchList != null) && (!StringTools.isEmptyOrNull(matchList.getName()))) {
        this.mappletNames[chromoIndex] = matchList.getName();
      }
    }
  }

  /**
   * Resolves the caller's chromosome to the input genome's compatible chromosome, and rejects a
   * slot that already has a builder or a finished tracklet.
   */
  public MatchConsumer createReadMappletBuilder(Chromosome chromosome) {
    checkReadMappingNotFinalizedYet();
    Chromosome chromo = this.inputGenome.getCompatibleChromosome(chromosome);
    int chromoIndex = this.inputGenome.indexOf(chromo);
    if (this.mappletBuilders[chromoIndex] != null) {
      throw new RuntimeException("Tracklet builder for chromosome " + chromo.getName() + " was already created!");
    }
    if (this.mapplets[chromoIndex] != null) {
      throw new RuntimeException("Tracklet builder for chromosome " + chromo.getName() + " was already finished!");
    }
    // The tracklet builder is created for the resolved chromosome, not from the main sequence; the
    // sequence is supplied only when finishing.
    this.mappletBuilders[chromoIndex] = TRACK_FACTORY.createMatchTrackletBuilder(chromo);
    return this.mappletBuilders[chromoIndex];
  }

  /**
   * Needs a live builder; finishes it against this chromosome's main sequence and returns the
   * tracklet's match-list view for further work.
   */
  public MatchList finishReadMappletBuilder(Chromosome chromosome, Activity activity) throws InterruptedException {
    checkReadMappingNotFinalizedYet();
    Chromosome chromo = this.inputGenome.getCompatibleChromosome(chromosome);
    int chromoIndex = this.inputGenome.indexOf(chromo);
    if (this.mappletBuilders[chromoIndex] == null) {
      throw new RuntimeException("Tracklet builder for chromosome " + chromo.getName() + " was not created yet!");
    }
    if (this.mapplets[chromoIndex] != null) {
      throw new RuntimeException("Tracklet builder for chromosome " + chromo.getName() + " was already finished!");
    }
    this.mapplets[chromoIndex] = this.mappletBuilders[chromoIndex].finish(this.inputReadMapping.getMainSequence(chromoIndex), activity);
    // Clearing the builder marks the slot as finished, so a later finalizeReadMappletBuilder only
    // renames it.
    this.mappletBuilders[chromoIndex] = null;
    return this.mapplets[chromoIndex].asMatchList();
  }

  /**
   * Needs a finished tracklet; re-sorts its match-list view by alignment start and reinstalls
   * derivatives, inside a no-undo block on the tracklet.
   */
  public void updateFinishedReadMappletBuilder(Chromosome chromosome, Activity activity) throws InterruptedException {
    checkReadMappingNotFinalizedYet();
    Chromosome chromo = this.inputGenome.getCompatibleChromosome(chromosome);
    int chromoIndex = this.inputGenome.indexOf(chromo);
    if (this.mapplets[chromoIndex] == null) {
      throw new RuntimeException("Tracklet builder for chromosome " + chromo.getName() + " was not finished yet!");
    }
    MatchListUpdateHandle mluh = ClcFactoryManager.getInstance().getMatchListFactory().createUpdateHandle(
            this.mapplets[chromoIndex].asMatchList());
    this.mapplets[chromoIndex].startNoUndoBlock();
    // Targets.nullTarget() discards whatever the sort would report to its target.
    mluh.sortMatchesAndInstallDerivatives(SequenceClusterTools.ALIGNMENT_START_COMPARATOR, Targets.nullTarget(), activity);
    this.mapplets[chromoIndex].endNoUndoBlock();
  }

  /**
   * A live builder is finished first; a slot already finished is used as it is and only gets the
   * stored name. No re-sort happens in either case, unlike the cluster variant.
   */
  public void finalizeReadMappletBuilder(Chromosome chromosome, Activity activity) throws InterruptedException {
    checkReadMappingNotFinalizedYet();
    Chromosome chromo = this.inputGenome.getCompatibleChromosome(chromosome);
    int chromoIndex = this.inputGenome.indexOf(chromo);
    if (this.mappletBuilders[chromoIndex] != null) {
      this.mapplets[chromoIndex] = this.mappletBuilders[chromoIndex].finish(this.inputReadMapping.getMainSequence(chromoIndex), activity);
      this.mappletBuilders[chromoIndex] = null;
    }
    // Both paths reach here with a tracklet in the slot, and the name is set inside a no-undo
    // block.
    this.mapplets[chromoIndex].startNoUndoBlock();
    this.mapplets[chromoIndex].setName(this.mappletNames[chromoIndex]);
    this.mapplets[chromoIndex].endNoUndoBlock();
  }

  /**
   * Copies the input mapping's matches for one chromosome into a fresh tracklet builder and
   * finalizes it; the slot must be untouched beforehand.
   */
  public void addCloneOfInputReadMapplet(Chromosome chromosome, Activity activity) throws InterruptedException {
    checkReadMappingNotFinalizedYet();
    Chromosome chromo = this.inputGenome.getCompatibleChromosome(chromosome);
    int chromoIndex = this.inputGenome.indexOf(chromo);
    if (this.mappletBuilders[chromoIndex] != null) {
      throw new RuntimeException("Tracklet builder for chromosome " + chromo.getName() + " was alread created!");
    }
    if (this.mapplets[chromoIndex] != null) {
      throw new RuntimeException("Tracklet builder for chromosome " + chromo.getName() + " was already finished!");
    }
    // The activity is split into two equal halves, one for copying and one for finishing the
    // tracklet.
    Activity copyActivity = activity.getChildActivity(0.5D);
    Activity finishActivity = activity.getChildActivity(0.5D);
    MatchConsumer consumer = createReadMappletBuilder(chromo);
    MatchList inputMatchList = this.inputReadMapping.getMatchList(chromoIndex);
    // A null or empty input match list skips copying, leaving an empty tracklet to be finalized.
    if ((inputMatchList != null) && (inputMatchList.getMatchCount() > 0)) {
      List<ReadGroup> readGroups = inputMatchList.getReadGroups();
      Iterator<ScatteredLocalAlignment> inputMatchIter = inputMatchList.iterator();
      int inputMatchCount = inputMatchList.getMatchCount();
      int matchCounter = 0;
      while (inputMatchIter.hasNext()) {
        ScatteredLocalAlignment match = inputMatchIter.next();
        int readGroupIndex = match.getReadGroupIndex();
        // Read group index 0 means no read group; other indexes are one-based, so index 3 maps to
        // readGroups.get(2).
        ReadGroup readGroup = readGroupIndex == 0 ? null : readGroups.get(readGroupIndex - 1);
        consumer.addCloneOf(match, readGroup);
        // Progress is updated only on every 1024th match, e.g. after 1024 and 2048 matches.
        if (++matchCounter % 1024 == 0) {
          copyActivity.setProgress(matchCounter, inputMatchCount);
        }

      }

    }

    // Completes the copy half even when no progress update fired inside the loop.
    copyActivity.setProgress(1.0D);

    finalizeReadMappletBuilder(chromosome, finishActivity);
  }

  /**
   * Only the first call builds the track; later calls return the same object. Any chromosome
   * without a finished tracklet makes it throw.
   */
  public ReadMappingObject finalizeReadMapping() {
    if (this.outputReadMappingObject == null) {
      for (int chromoIndex = 0; chromoIndex < this.inputGenome.size(); ++chromoIndex) {
        String chromoName = this.inputGenome.chromosome(chromoIndex).getName();
        if (this.mapplets[chromoIndex] == null) {
          throw new RuntimeException("Missing tracklet for chromosome " + chromoName + "!");
        }
      }
      // A track is always built for the whole input genome, even with one chromosome, with
      // tracklets added in genome order.
      MatchTrackBuilder matchTrackBuilder = TRACK_FACTORY.createMatchTrackBuilder(null, this.inputGenome);
      for (int chromoIndex = 0; chromoIndex < this.inputGenome.size(); ++chromoIndex) {
        matchTrackBuilder.add(this.mapplets[chromoIndex]);
        // Nulling each slot hands ownership to the track, so cleanup skips tracklets already in
        // the output.
        this.mapplets[chromoIndex] = null;
      }

      this.outputReadMappingObject = matchTrackBuilder.finish();
    }
    return this.outputReadMappingObject;
  }

  private void checkReadMappingNotFinalizedYet() {
    if (this.outputReadMappingObject != null) {
      throw new RuntimeException("Read mapping was finalized already!");
    }
  }

  /**
   * Cleans up any live builders and gives each remaining tracklet a paired usage increase and
   * decrease before dropping it.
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
