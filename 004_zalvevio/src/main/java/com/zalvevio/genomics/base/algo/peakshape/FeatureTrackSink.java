/*
 * Scores each non-empty feature's binned profile by its dot product with a fixed weight vector and
 * adds an annotated copy of the feature to a per-chromosome feature tracklet. Calls must come in
 * order: startChromosome sets the chromosome and opens a tracklet builder, then createAccumulator
 * and accumulate run for each feature, and endChromosome adds the finished tracklet to the shared
 * track builder. A minimum score, when given, drops features that score below it.
 */
package com.zalvevio.genomics.base.algo.peakshape;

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

/**
 * A {@link ProfileExtractionTools.ProfileHandler} object used to construct feature tracks, scoring
 *  each profile provided by the accumulator by its dot product with the given weights.
 *
 */
public class FeatureTrackSink implements ProfileExtractionTools.ProfileHandler<Feature, BinnedProfile> {
    /**
     * Fetched once per instance and used only to open a new tracklet builder for each chromosome.
     */
    private final TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();

    /**
     * Stays null until startChromosome runs, so calling createAccumulator before it throws a
     * NullPointerException.
     */
    private Chromosome chromosome;
    private final FeatureTrackBuilder trackBuilder;
    private FeatureTrackletBuilder trackletBuilder;
    /**
     * Laid out like the profile, one row of columnCount bins for each of rowCount inputs, so index
     * r*columnCount+c weights bin c of input r.
     */
    private final double[] weights;
    private final int rowCount;
    private final int columnCount;
    /**
     * NaN means no threshold, so every scored feature is kept.
     */
    private double minScore = Double.NaN;


    public FeatureTrackSink(FeatureTrackBuilder trackBuilder, double[] weights, int rowCount, int columnCount) {
        this(trackBuilder, weights, rowCount, columnCount, Double.NaN);
    }

    public FeatureTrackSink(FeatureTrackBuilder trackBuilder, double[] weights, int rowCount, int columnCount, double minScore) {
        this.trackBuilder = trackBuilder;
        this.rowCount = rowCount;
        this.columnCount = columnCount;
        this.weights = weights;
        this.minScore = minScore;
    }

    @Override
    public boolean accepts(Feature annotation) {
        return ProfileExtractionTools.isNonEmpty(annotation);
    }

    @Override
    public BinnedProfile createAccumulator(Feature annotation) {
        Region region = annotation.getRegion();

        // A region that wraps past the end of a circular chromosome is linearized first, because
        // BinnedProfile takes the region's size to set its bin widths.
        if (chromosome.isCircular() && region.isWrapping(chromosome.getLength())) {
            region = RegionTools.getLinearized(region, chromosome.getLength());
        }
        return new BinnedProfile(region, rowCount, columnCount);
    }

    @Override
    public void startChromosome(Chromosome chromosome) {
        this.chromosome = chromosome;
        this.trackletBuilder = trackFactory.createFeatureTrackletBuilder(chromosome);
    }

    @Override
    public void endChromosome(Chromosome chromosome) {
        // Uses the tracklet builder opened in startChromosome and ignores the argument.
        trackBuilder.add(trackletBuilder.finish());
    }

    @Override
    public void accumulate(Feature annotation, BinnedProfile accumulator) {
        double[] profile = accumulator.getProfile();
        // getProfile returns a scaled copy, so reversing each row in place here leaves the
        // accumulator's own data unchanged.
        if (accumulator.getRegion().getStrand() == Region.Strand.MINUS) {
            for (int i = 0; i < rowCount; i++) {
                LinearAlgebra.reverse(profile, i*columnCount, (i+1)*columnCount);
            }
        }
        double score = LinearAlgebra.dot(profile, weights);
        // Any comparison with NaN is false, so the explicit NaN test is needed to keep every
        // feature when no threshold is set. With minScore 2.0, a score of 1.5 is dropped and 2.0
        // is kept.
        if (Double.isNaN(minScore) || score >= minScore) {
            // Annotations go on a new Feature built from the input rather than on the input
            // itself.
            Feature resultFeature = new Feature(annotation);
            resultFeature.setAnnotation("Peak shape score", score);
            resultFeature.setAnnotation("P-value", MachineLearningUtils.getOneSidedZtestPvalue(score));

            trackletBuilder.add(resultFeature);
        }
    }

}
