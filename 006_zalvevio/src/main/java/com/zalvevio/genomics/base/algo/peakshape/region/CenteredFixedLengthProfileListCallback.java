/*
 * Builds a list of fixed-length profiles, one per non-empty feature, using windows of nbins times
 * binSize positions centred on each feature. A peak feature is centred on its peak centre, and any
 * other feature on the midpoint of its span. Each profile joins the per-input values back to back
 * and is reversed within each input's block for minus-strand regions. The region scorer must call
 * startChromosome before init, because the window computation reads the current chromosome.
 */
package com.zalvevio.genomics.base.algo.peakshape.region;

import com.zalvevio.api.clc.algo.peakshape.PKSPeak;
import com.zalvevio.api.clc.algo.peakshape.ProfileList;
import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

public class CenteredFixedLengthProfileListCallback implements PKSRegionTools.RegionCallback<Feature, ProfileAccumulator> {

    ProfileList.ProfileListBuilder profileListBuilder;
    Chromosome chr;
    int ninputs;
    int nbins;
    int binSize;

    public CenteredFixedLengthProfileListCallback(int ninputs, int nbins, int binSize) {
        this.ninputs = ninputs;
        this.nbins = nbins;
        this.binSize = binSize;
        // Every profile has ninputs times nbins entries, one block of nbins per input.
        this.profileListBuilder = new ProfileList.ProfileListBuilder(ninputs * nbins);
    }

    @Override
    public boolean canProcess(Feature feat) {
        return PKSRegionTools.isNonEmpty(feat);
    }

    @Override
    public ProfileAccumulator init(Feature ft) {
        // The accumulator is given the centred window, not the feature's own region, so the values
        // come from that window.
        return new ProfileAccumulator(regionAroundPeakCenter(ft), ninputs, nbins);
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
        // Reversal is done per input block, so input order is kept while each block runs in strand
        // direction.
        if (value.getRegion().getStrand() == Region.Strand.MINUS) {
            for (int i = 0; i < ninputs; i++) {
                LinearAlgebra.reverse(profile, nbins * i, nbins * (i + 1));
            }
        }
        profileListBuilder.add(profile);
    }

    public ProfileList getProfileList() {
        return profileListBuilder.done();
    }

    public Region regionAroundPeakCenter(Feature ft) {
        int center;
        if (ft.getType().equals(FeatureTypes.PEAK)) {
            PKSPeak peak = PKSPeak.fromFeature(null, ft);
            center = peak.getCenter();
        } else {
            Region reg = ft.getRegion();
            // A region wrapping the origin of a circular chromosome is linearised first so that
            // start and end give a real midpoint.
            if (chr.isCircular() && reg.isWrapping(chr.getLength())) {
                reg = RegionTools.getLinearized(reg, chr.getLength());
            }
            final int start = reg.getFirstPos().getMin();
            // The maximum of the last position is treated as exclusive, hence the minus one; for
            // first 100 and last max 200, end is 199 and the centre is (199+100)/2 = 149.
            final int end = reg.getLastPos().getMax() - 1;
            center = (end + start) / 2;
        }

        // For nbins 10 and binSize 20 and centre 149, the window is 200 long and starts at 149 -
        // 100 = 49, ending at 249.
        final int start = center - nbins * binSize / 2;
        return new Region(start, start + nbins * binSize);
    }
}
