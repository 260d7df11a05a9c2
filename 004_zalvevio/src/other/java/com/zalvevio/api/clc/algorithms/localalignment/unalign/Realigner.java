/*
 * Rebuilds a scattered local alignment from trimmed child alignments and can mark the trimmed
 * stretches as features on its main sequence. The constructor rejects a null trimmer, collects
 * each trimmer's trimmed alignment in order and passes those, with the original scattered
 * alignment, to the factory. The result is kept for getScatteredLocalAlignment. When a
 * FeatureFactory is given, each child's 5' and 3' regions become features that carry that
 * trimmer's annotations.
 */
package com.zalvevio.api.clc.algorithms.localalignment.unalign;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;

import java.util.Arrays;
import java.util.List;

public final class Realigner {
  private static final FactoryManager FACTORY_MANAGER = FactoryManager.getInstance();
  private static final SequenceClusterFactory SEQUENCE_CLUSTER_FACTORY = FACTORY_MANAGER.getSequenceClusterFactory();

  private ScatteredLocalAlignment realignedSla;

  /**
   * Builds a new {@link ScatteredLocalAlignment} from the trimmed child alignments
   * and, when a factory is given, adds features for the trimmed regions.
   */
  public Realigner(final ScatteredLocalAlignment localAlignment, final BasicLocalAlignmentTrimmerWithAnnotations[] trimmers, final FeatureFactory factory) {
    // A null trimmer anywhere in the array is rejected before any work is done.
    if (ArrayTools.indexOf(trimmers, null) != -1) {
      throw new IllegalArgumentException(String.format("Missing alignment info in: '%s'", Arrays.toString(trimmers)));
    }

    calculateRealignment(localAlignment, trimmers, factory);
  }

  private void calculateRealignment(ScatteredLocalAlignment localAlignment, BasicLocalAlignmentTrimmerWithAnnotations[] trimmers, FeatureFactory factory) {
    // alignments[i] comes from trimmers[i], so the children keep their order.
    final BasicLocalAlignment[] alignments = new BasicLocalAlignment[trimmers.length];

    try {
      for (int i = 0; i < trimmers.length; ++i) {
        alignments[i] = trimmers[i].getTrimmer().getTrimmedBasicLocalAlignment();
      }

      realignedSla = SEQUENCE_CLUSTER_FACTORY.createLocalAlignment(localAlignment, alignments);
      // Features go on the new alignment's sequence, not on the input's.
      BasicSequence mainSequence = realignedSla.getBasicSequence();

      if (factory != null) {
        addFeatures(mainSequence, localAlignment, trimmers, factory);
      }
    } catch (IllegalArgumentException e) {
      throw passThrough(e);
    }
  }

  private void addFeatures(BasicSequence mainSequence, ScatteredLocalAlignment localAlignment, BasicLocalAlignmentTrimmerWithAnnotations[] trimmers, FeatureFactory factory) {
    // The loop bound is the input's child count, so trimmers must have at least that many entries,
    // and trimmers[i] is taken to belong to child i.
    for (int i = 0; i < localAlignment.getChildLocalAlignmentCount(); ++i) {
      BasicLocalAlignmentTrimmerWithAnnotations trim = trimmers[i];
      List<ClcKeyValue> annotations = trim.getAnnotations();

      Region fivePrimeRegion = trim.getTrimmer().getFivePrimeTrimmedRegion();
      Region threePrimeRegion = trim.getTrimmer().getThreePrimeTrimmedRegion();

      try {
        if (fivePrimeRegion != null) {
          checkRegion(fivePrimeRegion);
          // With FROM_SEQUENCE_END, the 5' region is widened to start at child i's separator and
          // keeps its end; for example, separator 100 and a region from 112 to 117 become 100 to
          // 117.
          if (factory.getTrimAtSequenceEndStrategy() == FeatureFactory.TrimRegionAtSequenceEndStrategy.FROM_SEQUENCE_END) {
            fivePrimeRegion = new Region(localAlignment.getChildLocalAlignmentSeparator(i), fivePrimeRegion.getLastPos().getMax(), fivePrimeRegion.getStrand());
          }

          Feature fivePrime = factory.createFeature(fivePrimeRegion);
          fivePrime.addAnnotations(annotations);
          mainSequence.addFeature(fivePrime);
        }

        if (threePrimeRegion != null) {
          checkRegion(threePrimeRegion);
          // The 3' region is likewise widened to end at the separator of child i + 1 and keeps its
          // start.
          if (factory.getTrimAtSequenceEndStrategy() == FeatureFactory.TrimRegionAtSequenceEndStrategy.FROM_SEQUENCE_END) {
            threePrimeRegion = new Region(threePrimeRegion.getFirstPos().getMin(), localAlignment.getChildLocalAlignmentSeparator(i + 1), threePrimeRegion.getStrand());
          }

          Feature f = factory.createFeature(threePrimeRegion);
          f.addAnnotations(annotations);
          mainSequence.addFeature(f);
        }
      } catch (IllegalArgumentException e) {
        throw passThrough(e);
      }
    }
  }

  /**
   * Any region that is not simple throws UnsupportedOperationException, which the catch here does
   * not intercept.
   */
  private void checkRegion(Region r) {
    try {
      if (!r.isSimple()) {
        throw new UnsupportedOperationException(String.format("Cannot handle anything but a simple region and got '%s'", r));
      }
    } catch (IllegalArgumentException e) {
      throw passThrough(e);
    }
  }

  public ScatteredLocalAlignment getScatteredLocalAlignment() {
    return realignedSla;
  }

  /**
   * The exception is returned unchanged, so callers rethrow the original.
   */
  private static IllegalArgumentException passThrough(IllegalArgumentException e) {
    return e;
  }
}
