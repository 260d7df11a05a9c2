/*
 * Scores each non-empty feature by taking the dot product of its averaged, strand-oriented profile
 * with a filter of ninputs*nbins coefficients. When the score reaches minScore, or minScore is
 * NaN, a new feature carrying the score and a one-sided z-test p-value goes into the current
 * chromosome's tracklet. startChromosome must come before init and add for each chromosome.
 * endChromosome hands the finished tracklet to the track builder.
 */
package com.zalvevio.genomics.base.algo.peakshape.region;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;
import com.zalvevio.api.clc.algo.peakshape.util.MachineLearningUtils;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

public class ProfileScorerCallback implements PKSRegionTools.RegionCallback<Feature, ProfileAccumulator> {
    private final TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
    private Chromosome chr;
    private final FeatureTrackBuilder ftb;
    private FeatureTrackletBuilder fttb;
    private final double[] filter;
    private final int ninputs;
    private final int nbins;
    /**
     * Both constructors overwrite this default, the shorter one with NaN, meaning no threshold.
     */
    private double minScore = Double.NaN;

    public ProfileScorerCallback(FeatureTrackBuilder ftb, double[] filter, int ninputs, int nbins) {
        this(ftb, filter, ninputs, nbins, Double.NaN);
    }

    public ProfileScorerCallback(FeatureTrackBuilder ftb, double[] filter, int ninputs, int nbins, double minScore) {
        this.ftb = ftb;
        this.ninputs = ninputs;
        this.nbins = nbins;
        this.filter = filter;
        this.minScore = minScore;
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
        fttb = trackFactory.createFeatureTrackletBuilder(chr);
    }

    @Override
    public void endChromosome(Chromosome chr) {
        ftb.add(fttb.finish());
    }

    @Override
    public void add(Feature feat, ProfileAccumulator value) {
        double[] profile = value.getAveragedProfile();
        // Reverses each input's block of minus-strand profiles, so the filter always meets the
        // profile in the feature's direction.
        if(value.getRegion().getStrand() == Region.Strand.MINUS) {
            for (int i = 0; i < ninputs; i++) {
                LinearAlgebra.reverse(profile, nbins*i, nbins*(i+1));
            }
        }
        // For example, the profile [1, 2] with the filter [0.5, 0.5] scores 1.5. The filter must
        // be at least as long as the profile.
        double score = LinearAlgebra.dot(profile, filter);
        if(Double.isNaN(minScore) || score >= minScore) {
            // Annotations go on a new Feature built from the input one, which is then added to the
            // tracklet.
            Feature ft = new Feature(feat);
            ft.setAnnotation("Peak shape score", score);
            ft.setAnnotation("P-value", MachineLearningUtils.getOneSidedZtestPvalue(score));
            fttb.add(ft);
        }
    }
}
