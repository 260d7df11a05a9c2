/*
 * Turns a reads (match) track into one graph track for each selected mapping statistic, through
 * the shared track-creator strategy base class. The constructor registers a match-track input
 * channel and a graph-track output channel. getStrategies reads the current parameters and maps
 * each selected statistic to its strategy. getGenomeFromInput pairs the first input's genome with
 * that track's tracklets, one per chromosome in genome order. postToChannel casts each resulting
 * track to a graph track and posts it to the single output channel, so several outputs can share
 * that channel.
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
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.genomics.base.gis.imports.clcobject.AbstractTrackCreatorStrategyAlgo;
import com.zalvevio.api.genomics.base.gis.imports.clcobject.TrackCreatorStrategy;
import com.zalvevio.api.genomics.base.gis.parameter.CreateMappingGraphTracksParameters;
import com.zalvevio.api.genomics.base.gis.parameter.MappingStats;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates mapping graph tracks for mapping stats fields in a match track. Essentially calls the strategies specified in
 * {@link MatchTrackCreatorStrategies}.
 * 
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public final class CreateMappingGraphTracksAlgo extends AbstractTrackCreatorStrategyAlgo {

    public static final ChannelDescription<MatchTrack> INPUT = ChannelDescription.create("Reads Track", MatchTrack.class, "reads-track");
    public static final ChannelDescription<GraphTrack> OUTPUT = ChannelDescription.create("Mapping Graph Track", GraphTrack.class, "mapping-graph-track");
    private static final String ID = "mapping_graph_tracks";
    private static final double VERSION = 1.6;
    public static long algoVersionUID = 4493158707233036143L;

    public CreateMappingGraphTracksAlgo(ApplicationContext context) {
        super(context);
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return "Create Mapping Graph Tracks";
    }

    /**
     * The cast depends on every mapping-stats strategy producing a GraphTrack; any other track
     * type throws a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    protected void postToChannel(Track<?> track) {
        getOutputChannel(OUTPUT).postOutputObject((GraphTrack) track);
    }

    protected ChannelDescription<? extends Track<?>> getTrackOutputDescription() {
        return OUTPUT;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
        return new CreateMappingGraphTracksParameters(params);
    }

	/**
	 * A fresh interpreter is built over getParameters on every call, so the list reflects the
	 * parameters at that moment. Strategies follow the order in which the selected statistics are
	 * returned. If no statistic is selected, the list is empty.
	 */
	protected List<TrackCreatorStrategy> getStrategies()
	{
		List<TrackCreatorStrategy> result = new ArrayList<>();
		CreateMappingGraphTracksParameters p = new CreateMappingGraphTracksParameters(getParameters());
		for (MappingStats ms : p.getSelectedMappingStats()) {
			result.add(MatchTrackCreatorStrategies.getMappingStatsStrategy(ms));
		}
		return result;
	}

	/**
	 * Only the first input object is read, and it must be a MatchTrack. The tracklet list follows
	 * the genome's chromosome order, with one entry for each chromosome.
	 */
	protected Pair<Genome, List<ClcObject>> getGenomeFromInput(OutputHandler handler, KnownEndIteratorProvider<? extends ClcObject> input)
	{
    	MatchTrack track = (MatchTrack) input.iterator().next();
    	Genome genome = track.getGenome();
    	List<ClcObject> result = new ArrayList<>(genome.size());
    	for (Chromosome c : genome) {
    		result.add(track.getTracklet(c));
    	}
    	return Pair.of(genome, result);
	}


    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }
}
