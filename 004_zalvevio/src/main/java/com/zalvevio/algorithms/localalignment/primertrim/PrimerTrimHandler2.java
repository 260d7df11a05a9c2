/*
 * Drives primer trimming as a two-round local-alignment handler. Round 0 chooses the paired-end or
 * single-end aligner for each scattered alignment and has it locate primers in every child
 * alignment. Round 1 has the same aligner trim each child and, at the end, queues the resulting
 * realignment if there is one. Both aligners share one PrimerSearch built from the track and
 * minRatio.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.clc.algorithms.localalignment.LocalAlignmentHandler;
import com.zalvevio.api.clc.algorithms.localalignment.LocalAlignmentInfo;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.FeatureFactory;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.Realignment;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.RealignmentQueue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

final class PrimerTrimHandler2 implements LocalAlignmentHandler {
  private final AbstractPrimerTrimAligner singleEnd;
  private final AbstractPrimerTrimAligner pairedEnd;
  /**
   * Set only at the round-0 start, so a round-0 start must come before any child handling. Round 1
   * reuses the aligner chosen there.
   */
  private AbstractPrimerTrimAligner current;
  private RealignmentQueue realignments;

  public PrimerTrimHandler2(FeatureTracklet track2, ReportHandler context, boolean strict, double minRatio, FeatureFactory factory, RealignmentQueue realignments) {
    this.realignments = realignments;
    PrimerSearch index = new PrimerSearch(track2, minRatio);
    singleEnd = new SinglePrimerTrimAligner(track2, context, factory, strict, index);
    pairedEnd = new PairedPrimerTrimAligner(track2, context, factory, strict, index);
  }



  @Override public void startScatteredLocalAlignment(ScatteredLocalAlignment match, ReadGroup group, int i) {
    switch (i) {
      case 0:
        // PairedEndLocalAlignment matches go to the paired aligner and all other matches go to the
        // single-end one.
        current = match instanceof PairedEndLocalAlignment ? pairedEnd : singleEnd;
        current.setScatteredLocalAlignment(match);
        break;
      case 1:
        break;
      default:
        throw new IllegalArgumentException(String.format("Only expects two rounds, but got round count: '%d'", i));
    }
  }

  @Override public void handleChildAlignment(LocalAlignmentInfo localAlignmentInfo, int i) {
    switch (i) {
      case 0:
        current.locatePrimers(localAlignmentInfo);
        break;
      case 1:
        current.trimAlignment(localAlignmentInfo);
        break;
      default:
        throw new IllegalArgumentException(String.format("Only expects two rounds, but got round count: '%d'", i));
    }
  }

  @Override
  public void endScatteredLocalAlignment(ScatteredLocalAlignment match, ReadGroup group, int i) {
    switch (i) {
      case 0:
        break;
      case 1:
        Realignment realignment = current.getRealignment(group);
        // A null realignment means nothing changed, so nothing is queued.
        if (realignment != null) {
          realignments.offer(realignment);
        }
        break;
      default:
        throw new IllegalArgumentException(String.format("Only expects two rounds, but got round count: '%d'", i));
    }
  }

  @Override public int getRoundCount() {
    // Must match the rounds accepted by the switches above; any other round number throws.
    return 2;
  }
}
