/*
 * Builds graph tracks of DoubleSource values for a genome. It starts from an empty GraphTrackImpl
 * and leaves collecting tracklets to the base builder.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

public class GraphTrackBuilderImpl extends AbstractTrackBuilder<DoubleSource, GraphTrack, GraphTracklet> implements GraphTrackBuilder {


	/** Create a new GraphTrackBuilder.
        @param name The name of the track.
        @param genome The genome for which the track is.
	 */
	GraphTrackBuilderImpl(String name, Genome genome) {
		super(name, new GraphTrackImpl(genome));
	}

	@Override
	public GraphTrack finish() {
		// Graph tracks have a single fixed type, so the no-argument finish always uses
		// GraphTrackType.INSTANCE. The cast selects the finish(TrackType) overload.
		return finish((TrackType) GraphTrackType.INSTANCE);
	}
}
