/*
 * Region callback that turns each non-empty feature's averaged profile into one shape graphlet per
 * input. Each graphlet is placed at the feature's region and colored per input. Graphlets are
 * collected into a tracklet per chromosome, and endChromosome adds the finished tracklet to the
 * track builder. startChromosome must run before init or add for a chromosome, because both use
 * the chromosome and tracklet builder it sets.
 */
package com.zalvevio.genomics.base.algo.peakshape.region;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.datatypes.bioinformatics.gis.track.ShapeGraphlet;
import com.zalvevio.genomics.base.algo.peakshape.tools.KnownBoundedInputType;

import java.awt.Color;
import java.util.Arrays;

public class ProfileGraphletCallback implements PKSRegionTools.RegionCallback<Feature, ProfileAccumulator> {
    private final TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
    private Chromosome chr;
    private final GraphletTrackBuilder gtb;
    private GraphletTrackletBuilder gttb;
    private final int ninputs;
    private final int nbins;
    private final Color[] colors;

    public ProfileGraphletCallback(GraphletTrackBuilder gtb, PKSBoundedInputType type, int nbins) {
        this.gtb = gtb;
        this.ninputs = type.getOutputSize();
        this.nbins = nbins;
        // Known input types supply their own tracklet colors. Any other type gets the same darker
        // graph color for each output.
        if (type instanceof KnownBoundedInputType) {
            this.colors = ((KnownBoundedInputType) type).getTrackletColors();
        } else {
            this.colors = new Color[type.getOutputSize()];
            Arrays.fill(this.colors, ColorTools.getDarker(ColorTools.GRAPH));
        }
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
        gttb = trackFactory.createGraphletTrackletBuilder(chr);
    }

    @Override
    public void endChromosome(Chromosome chr) {
        gtb.add(gttb.finish());
    }

    @Override
    public void add(Feature feat, ProfileAccumulator value) {
        double[] profile = value.getAveragedProfile();
        for(int i = 0; i < ninputs; i++) {
            // Takes the nbins values of input i. Unlike the list and scorer callbacks, this does
            // not reverse minus-strand profiles.
            Graphlet gl = new ShapeGraphlet(Arrays.copyOfRange(profile, nbins*i, nbins*(i+1)), feat.getName(), colors[i]);
            // The graphlet keeps the feature's own region, not the linearized one used for
            // binning.
            gl.setRegion(feat.getRegion());
            gttb.add(gl);
        }
    }
}
