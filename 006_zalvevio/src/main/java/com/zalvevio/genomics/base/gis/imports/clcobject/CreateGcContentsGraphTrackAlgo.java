/*
 * Builds a GC content graph track from a genome symbol track, using the shared track-creator
 * strategy base class. The constructor registers one symbol-track input channel and one
 * graph-track output channel. getGenomeFromInput reads the first input object and pairs its genome
 * with that track's tracklets, listed in the genome's chromosome order. getStrategies supplies a
 * single GC content strategy, and postToChannel casts each finished track to a graph track before
 * posting it. The window size is read through the interpreter that getInterpreter returns.
 */
package com.zalvevio.genomics.base.gis.imports.clcobject;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.genomics.base.gis.imports.clcobject.AbstractTrackCreatorStrategyAlgo;
import com.zalvevio.api.genomics.base.gis.imports.clcobject.TrackCreatorStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creates a GC contents graph track. The graph represents, for every base in a reference genome, the GC contents of
 * a window around this base.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public final class CreateGcContentsGraphTrackAlgo extends AbstractTrackCreatorStrategyAlgo
{

    /**
     * The output channel declared next is the one postToChannel writes to and the one
     * getTrackOutputDescription reports.
     */
    public static final ChannelDescription<SymbolTrack> INPUT = ChannelDescription.create("Genome Track", SymbolTrack.class, "genome-track");
    public static final ChannelDescription<GraphTrack> OUTPUT = ChannelDescription.create("GC Contents Graph Track", GraphTrack.class, "gc-contents-graph-track");
    private static final String ID = "gc_contents_graph_track";
    private static final double VERSION = 1.0;
    public static long algoVersionUID = 1089715L;

    public CreateGcContentsGraphTrackAlgo(ApplicationContext context)
    {
        super(context);
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT.createDefaultOutputChannel());
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters params)
    {
        return new CreateGcContentsGraphTrackParameters(params);
    }

    @Override
    public String getName()
    {
        return "Create GC Content Graph Track";
    }

    /**
     * The cast assumes every track handed in is a GraphTrack; any other track type fails here with
     * a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    protected void postToChannel(Track<?> track)
    {
        getOutputChannel(OUTPUT).postOutputObject((GraphTrack) track);
    }

    protected ChannelDescription<? extends Track<?>> getTrackOutputDescription()
    {
        return OUTPUT;
    }

    /**
     * This returns an immutable one-element list, so GC content is the only strategy and callers
     * cannot add to it.
     */
    protected List<TrackCreatorStrategy> getStrategies()
    {
        return Collections.<TrackCreatorStrategy>singletonList(SymbolTrackCreatorStrategies.GC_CONTENTS);
    }

    /**
     * Only the first input object is read, and any further inputs are ignored. The tracklets list
     * has one entry per chromosome, in the genome's iteration order. For a genome of 3
     * chromosomes, it holds 3 tracklets, index i matching the i-th chromosome.
     */
    protected Pair<Genome, List<ClcObject>> getGenomeFromInput(OutputHandler handler, KnownEndIteratorProvider<? extends ClcObject> input)
    {
    	SymbolTrack track = (SymbolTrack) input.iterator().next();
    	Genome genome = track.getGenome();
    	// The list is sized to the chromosome count because exactly one tracklet is added for each
    	// chromosome.
    	List<ClcObject> result = new ArrayList<>(genome.size());
    	for (Chromosome c : genome) {
    		result.add(track.getTracklet(c));
    	}
    	return Pair.of(genome, result);
	}


    @Override
    public String getClassKey()
    {
        return ID;
    }

    @Override
    public double getVersion()
    {
        return VERSION;
    }
}
