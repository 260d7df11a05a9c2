/*
 * Provides a GC-contents strategy that turns a symbol tracklet into a graph tracklet for one
 * chromosome. Each method that needs the graph builds it afresh from the algorithm parameters'
 * window size, so the strategy itself keeps no state. The tracklet, the builder's name and the
 * finished track's name and value format all come from graphs made from the same parameters.
 */
package com.zalvevio.genomics.base.gis.imports.clcobject;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.graph.SequenceGraph;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.graph.SequenceGraphFactory;
import com.zalvevio.api.genomics.base.gis.imports.clcobject.TrackCreatorStrategy;

/**
 *
 * Builds graph tracks from symbol tracklets.
 */
public final class SymbolTrackCreatorStrategies {

    private static final TrackFactory TRACK_FACTORY = FactoryManager.getInstance().getTrackFactory();
    /**
     * The graph factory is fetched once when the class loads, like the track factory above.
     */
    private static final SequenceGraphFactory GRAPH_FACTORY = FactoryManager.getInstance().getSequenceGraphFactory();

    private SymbolTrackCreatorStrategies() {
    }

    // GC contents graph, with the window size taken from CreateGcContentsGraphTrackParameters
    final public static TrackCreatorStrategy GC_CONTENTS = new TrackCreatorStrategy() {
        public String getId() {
            return "gc";
        }

        public String getActivityDescription(AlgoParameters parameters, ClcObject input) {
            // The description uses the chromosome's length, while getWorkload below uses the
            // tracklet's own length.
            return String.format("Analysing GC contents (%,dbp)", ((SymbolTracklet) input).getChromosome().getLength());
        }

        public long getWorkload(ClcObject input) {
            // The workload is two units per symbol in the tracklet, so 5,000 symbols give 10,000.
            return 2 * ((SymbolTracklet) input).getLength();
        }

        public Tracklet<?> createTracklet(AlgoParameters parameters, Chromosome chromosome, ClcObject input, Activity activity) throws InterruptedException {
            SymbolTracklet symbolTracklet = (SymbolTracklet) input;
            SequenceGraph graph = createGraph(parameters);
            // The tracklet's symbols are read as a symbol source and passed, together with the
            // graph, to the factory for this chromosome.
            return TRACK_FACTORY.createSymbolGraphTracklet(chromosome, symbolTracklet.asSymbolSource(), graph, activity);
        }

        public TrackBuilder<?, ?, ?> createTrackBuilder(AlgoParameters parameters, Genome genome) {
            SequenceGraph graph = createGraph(parameters);
            // The builder is named after the graph, which is the same name finishTrack later sets
            // as the item name.
            return TRACK_FACTORY.createGraphTrackBuilder(graph.getGraphName(), genome);
        }

        public Track<?> finishTrack(AlgoParameters parameters, TrackBuilder<?, ?, ?> trackBuilder) {
            GraphTrack track = (GraphTrack) ((GraphTrackBuilder) trackBuilder).finish();
            // The graph is rebuilt from the parameters only to read its name and value format. The
            // properties are written after the builder finishes, between paired no-undo calls.
            SequenceGraph graph = createGraph(parameters);
            track.startNoUndoBlock();
            track.setTrackProperty("item name", graph.getGraphName());
            track.setTrackProperty("item format", graph.getValueFormat());
            track.endNoUndoBlock();
            return track;
        }

        private SequenceGraph createGraph(AlgoParameters parameters) {
            // The window size is read through a fresh CreateGcContentsGraphTrackParameters view of
            // the given parameters.
            CreateGcContentsGraphTrackParameters p = new CreateGcContentsGraphTrackParameters(parameters);
            Integer windowSize = p.windowSize.get();
            return GRAPH_FACTORY.createGcContentsGraph(windowSize);
        }
    };
}
