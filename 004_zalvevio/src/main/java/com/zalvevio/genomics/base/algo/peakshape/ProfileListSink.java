/*
 * Builds a ProfileList holding one binned profile for each non-empty feature the handler receives.
 * Each row is reversed for minus-strand features. startChromosome only records the chromosome that
 * createAccumulator needs for linearizing, and endChromosome does nothing. build returns whatever
 * the builder has collected by then.
 */
package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.clc.algo.peakshape.ProfileList;
import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

/**
 * A {@link ProfileExtractionTools.ProfileHandler} used to compile a {@link ProfileList}. For each
 * annotation registered before calling {@code build()}, the corresponding profile is constructed
 * and stored.
 *
 */
public class ProfileListSink implements ProfileExtractionTools.ProfileHandler<Feature, BinnedProfile> {

    ProfileList.ProfileListBuilder builder;

    Chromosome chromosome;


    int rowCount;
    int columnCount;

    /**
     * size is the number of input rows and sampleSize the number of bins per row, so each stored
     * profile has size*sampleSize values.
     */
    public ProfileListSink(int size, int sampleSize) {
        this.rowCount = size;
        this.columnCount = sampleSize;
        this.builder = new ProfileList.ProfileListBuilder(size*sampleSize);
    }

    @Override
    public boolean accepts(Feature feature) {
        return ProfileExtractionTools.isNonEmpty(feature);
    }

    @Override
    public BinnedProfile createAccumulator(Feature annotation) {
        Region region = annotation.getRegion();

        // A wrapping region on a circular chromosome is linearized so that binning runs over one
        // contiguous span.
        if (chromosome.isCircular() && region.isWrapping(chromosome.getLength())) {
            region = RegionTools.getLinearized(region, chromosome.getLength());
        }
        return new BinnedProfile(region, rowCount, columnCount);
    }

    @Override
    public void startChromosome(Chromosome chromosome) {
        this.chromosome = chromosome;
    }

    @Override
    public void endChromosome(Chromosome chromosome) {

    }

    @Override
    public void accumulate(Feature annotation, BinnedProfile profile) {
        double[] p = profile.getProfile();
        // Reverses each row's bins on the copy returned by getProfile, so minus-strand profiles
        // read in the strand's direction before they are stored.
        if (profile.getRegion().getStrand() == Region.Strand.MINUS) {
            for (int i = 0; i < rowCount; i++) {
                LinearAlgebra.reverse(p, i*columnCount, (i+1)*columnCount);
            }
        }
        builder.add(p);
    }

    public ProfileList build() {
        return builder.done();
    }
}
