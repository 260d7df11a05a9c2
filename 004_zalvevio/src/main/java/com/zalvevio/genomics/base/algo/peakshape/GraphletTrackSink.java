/*
 * Turns each non-empty feature's binned profile into one graphlet per input, drawn in that input's
 * color, and collects them into a graphlet track one chromosome at a time. startChromosome must
 * run first, since it sets the chromosome that createAccumulator reads and opens the tracklet
 * builder that accumulate fills. endChromosome then adds the finished tracklet to the shared
 * builder. Each profile holds outputCount rows of window bins, and row i becomes graphlet i.
 */
package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.datatypes.bioinformatics.gis.track.ShapeGraphlet;
import com.zalvevio.genomics.base.algo.peakshape.tools.PeakShapeInputType;

import java.awt.Color;
import java.util.Arrays;

/**
 * {@link ProfileExtractionTools.ProfileHandler} implementation used to construct graphlet tracks from
 *  the binned inputs at each feature. The resulting {@linkplain Graphlet}s represent
 *  the inputs at each peak, one per output of the {@link PKSBoundedInputType} used to construct it.
 *
 */
public class GraphletTrackSink implements ProfileExtractionTools.ProfileHandler<Feature, BinnedProfile> {
    private final TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
    private final GraphletTrackBuilder builder;
    private GraphletTrackletBuilder trackletBuilder;
    private Chromosome chromosome;
    private final int outputCount;
    /**
     * Number of bins per input, taken from the binSize constructor argument and passed on as
     * BinnedProfile's bin count.
     */
    private final int window;
    /**
     * Indexed by input row in accumulate, so it needs at least outputCount entries.
     */
    private final Color[] colors;

    public GraphletTrackSink(GraphletTrackBuilder builder, PKSBoundedInputType inputType, int binSize) {
        this.builder = builder;
        this.outputCount = inputType.getOutputSize();
        this.window = binSize;
        // Input types of this class supply their own color per output. Any other type gets a
        // single darker graph color for every output.
        if (inputType instanceof PeakShapeInputType) colors = ((PeakShapeInputType) inputType).getColors();
        else {
            colors = new Color[inputType.getOutputSize()];
            Arrays.fill(colors, ColorTools.getDarker(ColorTools.GRAPH));
        }
    }

    @Override
    public boolean accepts(Feature annotation) {
        return ProfileExtractionTools.isNonEmpty(annotation);
    }

    @Override
    public BinnedProfile createAccumulator(Feature annotation) {
        Region region = annotation.getRegion();

        // A wrapping region on a circular chromosome is linearized so that BinnedProfile bins one
        // contiguous span.
        if (chromosome.isCircular() && region.isWrapping(chromosome.getLength())) {
            region = RegionTools.getLinearized(region, chromosome.getLength());
        }
        // One row per input output, each with window bins.
        return new BinnedProfile(region, outputCount, window);
    }

    @Override
    public void startChromosome(Chromosome chromosome) {
        this.chromosome = chromosome;
        this.trackletBuilder = trackFactory.createGraphletTrackletBuilder(chromosome);
    }

    @Override
    public void endChromosome(Chromosome chromosome) {
        // Uses the tracklet builder opened by startChromosome, not the argument.
        builder.add(trackletBuilder.finish());
    }

    @Override
    public void accumulate(Feature origin, BinnedProfile accumulator) {
        double[] profile = accumulator.getProfile();
        for (int i = 0; i < outputCount; i++) {
            // Row i occupies indices i*window up to (i+1)*window exclusive. With window 50, row 1
            // copies indices 50 to 99.
            Graphlet subGraphlet = new ShapeGraphlet(Arrays.copyOfRange(profile, i*window, (i+1)*window), origin.getName(), colors[i]);

            // Every graphlet of a feature gets the feature's full region, so the outputCount
            // graphlets of one peak overlap on the same span.
            subGraphlet.setRegion(origin.getRegion());
            trackletBuilder.add(subGraphlet);
        }
    }


}
