/*
 * Supplies a track-creation strategy that turns a symbol tracklet into a GC-content graph track.
 * Each time the strategy needs a sequence graph, it builds one from the window size in the current
 * parameters. It uses that graph to make a graph tracklet for each chromosome and a genome-wide
 * graph track builder named after the graph. When the track is finished, it labels the track with
 * the graph's name and value format. Both factories are fetched once from the shared factory
 * manager when the class loads.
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

public final class GcContentTrackCreators {
	private static final TrackFactory trackFactory = FactoryManager
			.getInstance().getTrackFactory();
	private static final SequenceGraphFactory sequenceGraphFactory = FactoryManager
			.getInstance().getSequenceGraphFactory();

	private GcContentTrackCreators() {
		// Not instantiable
	}

	/**
	 * The strategy expects every ClcObject handed to it to be a SymbolTracklet; any other type
	 * fails in the casts below with a ClassCastException.
	 */
	public static final TrackCreatorStrategy gcContentTrackCreator = new TrackCreatorStrategy() {

		public String getId() {
			return "gc";
		}

		public String getActivityDescription(
				AlgoParameters params, ClcObject obj) {
			// The text reports the whole chromosome's length, not the tracklet's; a 1,000,000 bp
			// chromosome gives "Analysing GC contents (1,000,000bp)" with the default locale's
			// grouping separator.
			return String.format("Analysing GC contents (%,dbp)",
					((SymbolTracklet)obj).getChromosome().getLength());
		}

		// A 5,000-base tracklet yields 10,000 units.
		public long getWorkload(ClcObject obj) {
			// Two work units per base
			return 2 * ((SymbolTracklet) obj).getLength();
		}

		public Tracklet<?> createTracklet(AlgoParameters params,
				Chromosome chr, ClcObject obj, Activity activity)
				throws InterruptedException {
			SymbolTracklet tracklet = (SymbolTracklet) obj;
			// The graph is rebuilt from the parameters on every call, so the window size is read
			// at call time rather than cached.
			SequenceGraph graph = createGcContentsGraph(params);
			return trackFactory.createSymbolGraphTracklet(chr,
					tracklet.asSymbolSource(), graph, activity);
		}

		public TrackBuilder<?, ?, ?> createTrackBuilder(
				AlgoParameters params, Genome genome) {
			SequenceGraph graph = createGcContentsGraph(params);
			// finishTrack casts this builder back to GraphTrackBuilder, so the builder it receives
			// must come from this method.
			return trackFactory.createGraphTrackBuilder(
					graph.getGraphName(), genome);
		}

		public Track<?> finishTrack(
				AlgoParameters params, TrackBuilder<?, ?, ?> builder) {
			GraphTrack track = ((GraphTrackBuilder)builder).finish();
			SequenceGraph graph = createGcContentsGraph(params);
			// The two property writes are bracketed by a no-undo block, so the start and end calls
			// must stay paired around them.
			track.startNoUndoBlock();
			track.setTrackProperty("item name", graph.getGraphName());
			track.setTrackProperty("item format", graph.getValueFormat());
			track.endNoUndoBlock();
			return track;
		}

		// The window size is read by wrapping the same parameters in
		// CreateGcContentsGraphTrackParameters.
		private SequenceGraph createGcContentsGraph(AlgoParameters parameters) {
			return sequenceGraphFactory.createGcContentsGraph(
					new CreateGcContentsGraphTrackParameters(parameters).windowSize.get());
		}
	};
}
