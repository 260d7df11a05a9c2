/*
 * Collects the averaged profile of each non-empty feature, oriented by strand, as one row of
 * ninputs*nbins values in a single ProfileList that spans all chromosomes. startChromosome must
 * precede init, because init reads the chromosome it sets. getProfileList returns the list the
 * builder has collected so far.
 */
package com.zalvevio.genomics.base.algo.peakshape.region;

import com.zalvevio.api.clc.algo.peakshape.ProfileList;
import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

public class ProfileListCallback implements PKSRegionTools.RegionCallback<Feature, ProfileAccumulator> {
    ProfileList.ProfileListBuilder profileListBuilder;
    Chromosome chr;

    int ninputs;
    int nbins;

    public ProfileListCallback(int ninputs, int nbins) {
        this.ninputs = ninputs;
        this.nbins = nbins;
        this.profileListBuilder = new ProfileList.ProfileListBuilder(ninputs*nbins);
    }

    @Override
    public boolean canProcess(Feature feat) {
        return PKSRegionTools.isNonEmpty(feat);
    }

    @Override
    public ProfileAccumulator init(Feature feat) {
        Region reg = feat.getRegion();
        // A region that wraps around the origin of a circular chromosome is linearized before
        // binning.
        if(chr.isCircular() && reg.isWrapping(chr.getLength())) reg = RegionTools.getLinearized(reg, chr.getLength());
        return new ProfileAccumulator(reg, ninputs, nbins);
    }

    @Override
    public void startChromosome(Chromosome chr) {
        this.chr = chr;
    }

    @Override
    public void endChromosome(Chromosome chr) {
    }

    @Override
    public void add(Feature feat, ProfileAccumulator value) {
        double[] profile = value.getAveragedProfile();
        // Minus-strand profiles are reversed within each input's block, so every row runs in the
        // feature's direction. With 3 bins, [a,b,c,d,e,f] becomes [c,b,a,f,e,d].
        if(value.getRegion().getStrand() == Region.Strand.MINUS) {
            for (int i = 0; i < ninputs; i++) {
                LinearAlgebra.reverse(profile, nbins*i, nbins*(i+1));
            }
        }
        profileListBuilder.add(profile);
    }

    public ProfileList getProfileList() {
        return profileListBuilder.done();
    }
}
