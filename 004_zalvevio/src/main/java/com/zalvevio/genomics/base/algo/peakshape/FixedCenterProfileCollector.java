/*
 * Turns each accepted feature into a fixed-width window of binCount * binSize positions around the
 * feature's centre. It collects the resulting binned profiles into a ProfileList. The extraction
 * loop must call startChromosome before createAccumulator, because centeredRegion reads the
 * current chromosome.
 */
package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.clc.algo.peakshape.PKSPeak;
import com.zalvevio.api.clc.algo.peakshape.ProfileList;
import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.genomics.base.algo.peakshape.ProfileExtractionTools.ProfileHandler;

public class FixedCenterProfileCollector implements ProfileHandler<Feature, BinnedProfile> {

  ProfileList.ProfileListBuilder profileBuilder;
  Chromosome chromosome;
  int sampleCount;
  int binCount;
  int binSize;

  public FixedCenterProfileCollector(int sampleCount, int binCount, int binSize) {
    this.sampleCount = sampleCount;
    this.binCount = binCount;
    this.binSize = binSize;

    // Each profile added later holds sampleCount blocks of binCount values placed one after
    // another.
    profileBuilder = new ProfileList.ProfileListBuilder(sampleCount * binCount);
  }

  @Override
  public boolean accepts(Feature item) {
    return ProfileExtractionTools.isNonEmpty(item);
  }

  @Override
  public BinnedProfile createAccumulator(Feature item) {
    return new BinnedProfile(centeredRegion(item), sampleCount, binCount);
  }

  @Override
  public void startChromosome(Chromosome cmsm) {
    this.chromosome = cmsm;
  }

  @Override
  public void endChromosome(Chromosome cmsm) {
  }

  @Override
  public void accumulate(Feature f, BinnedProfile accumulator) {
    final double[] profile = accumulator.getProfile();

    // On the minus strand, each sample's block is reversed in place, so the bins read in the
    // feature's own direction. For example, with binCount 4, sample 1 occupies indices 4 to 7.
    if (accumulator.getRegion().getStrand() == Region.Strand.MINUS) {
      for (int i = 0; i < sampleCount; ++i) {
        LinearAlgebra.reverse(profile, i * binCount, (i + 1) * binCount);
      }
    }

    profileBuilder.add(profile);
  }

  public ProfileList build() {
    return profileBuilder.done();
  }

  public Region centeredRegion(Feature f) {
    final int center;

    if (f.getType().equals(FeatureTypes.PEAK)) {
      // For a peak, the window centre is the centre stored in the peak itself.
      PKSPeak peak = PKSPeak.fromFeature(null, f);

      center = peak.getCenter();
    } else {
      Region trueRegion = f.getRegion();
      // A region that wraps the origin of a circular chromosome is linearized first, so that start
      // and end are ordered before the midpoint is taken.
      if (chromosome.isCircular() && trueRegion.isWrapping(
        chromosome.getLength())) {
        trueRegion = RegionTools.getLinearized(trueRegion, chromosome.getLength());
      }
      int regionStart = trueRegion.getFirstPos().getMin();
      int regionEnd = trueRegion.getLastPos().getMax();

      // With start 100 and end 110, the centre is (100 + 110 - 1) / 2 = 104.
      center = (regionStart + regionEnd - 1) / 2;
    }

    // With binCount 10 and binSize 5, the centre 104 gives the window [79, 129), which is 50
    // positions.
    final int leftSide = center - binCount * binSize / 2;
    final int rightSide = leftSide + binCount * binSize;
    return new Region(leftSide, rightSide);
  }
}
