/*
 * Builds a match track over a genome from reads aligned against its references. startConsuming
 * creates one tracklet builder per reference, described as a chromosome with the reference name,
 * its length and whether it is circular. These builders serve directly as the match consumers,
 * indexed by reference number. finishReadMapping finishes each builder against its reference
 * sequence in the same order and gathers the tracklets into one track named after the genome,
 * marking the track when the import is bisulfite.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;

import java.util.ArrayList;
import java.util.List;

/**
 * A specialized version of the {@link SamBuilder}, which is tailored to
 * parsing SAM/BAM files into {@link MatchTrack}s.
 *
 */
public class SamMatchTrackBuilder extends AbstractSamReadMapBuilder<MatchTrack> {

  /**
   * A builder's position in this list is the reference number used by getMatchConsumer, getRefName
   * and getMainSequence.
   */
  List<MatchTrackletBuilder> builders = new ArrayList<>();
  private Genome genome = null;

  public SamMatchTrackBuilder(String baseName, Genome genome, boolean saveUnmapped) {
    super(baseName, saveUnmapped);
    this.genome = genome;
  }

  @Override
  protected Pair<MatchTrack, Long> finishReadMapping(Activity pm) throws InterruptedException {

    long totalReadCount = 0;
    for (MatchTrackletBuilder builder : builders) {
      totalReadCount += builder.getReadCount();
    }

    // Returns a null track with a zero count when there are no references or no reads at all.
    // Otherwise every reference produces a tracklet, including those that received no reads.
    if (builders.isEmpty() || totalReadCount == 0) {
      return Pair.of(null, 0L);
    } else {
      int index = 0;
      MatchTrackBuilder trackBuilder = FactoryManager.getInstance().getTrackFactory().createMatchTrackBuilder("name", null);
      for (MatchTrackletBuilder builder : builders) {
        int readCount = builder.getReadCount();
        SymbolSource main = getMainSequence(index);
        // The child activity is weighted by this reference's share of the reads. A reference with
        // 0 reads gets weight 0, and one with 300 of 600 gets 0.5.
        MatchTracklet tracklet = builder.finish(main, pm.getChildActivity((double) readCount / (double) totalReadCount));
        trackBuilder.add(tracklet);
        index++;

      }
      MatchTrack matchTrack = trackBuilder.finish(genome.getName());
      if (isBisulfite) {
        matchTrack.startNoUndoBlock();
        matchTrack.addAnnotation("BISULFITE", null);
        matchTrack.endNoUndoBlock();
      }

      return Pair.of(matchTrack, totalReadCount);
    }
  }

  @Override
  protected int getMatchConsumerCount() {
    return builders.size();
  }

  @Override
  protected void startConsuming() {
    List<? extends SymbolSource> referenceSequences = referenceInfos.getReferenceSequences();
    for (int i = 0; i < referenceSequences.size(); i++) {
      SymbolSource ref = referenceSequences.get(i);

      // The chromosome is marked circular whenever the reference reports that it is not linear.
      MatchTrackletBuilder builder = FactoryManager.getInstance().getTrackFactory().createMatchTrackletBuilder(new Chromosome(getRefName(i), ref.getLength(), !ref.isLinear()));
      builders.add(builder);

    }
  }

  @Override
  protected MatchConsumer getMatchConsumer(int referenceNumber) {
    return builders.get(referenceNumber);
  }


}
