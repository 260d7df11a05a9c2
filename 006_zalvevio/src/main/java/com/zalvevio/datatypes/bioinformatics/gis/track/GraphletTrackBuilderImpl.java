/*
 * Builds a graphlet track: the constructor hands a new GraphletTrackImpl for the given genome to
 * the shared builder base, and each finish method completes it through the base with the single
 * GraphletTrackType instance and casts the result back to GraphletTrack.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;

public class GraphletTrackBuilderImpl extends AbstractTrackBuilder<Graphlet, GraphletTrack, GraphletTracklet> implements
		GraphletTrackBuilder {
	/**
	 * Package-private, so only code in this package can create the builder.
	 */
	GraphletTrackBuilderImpl(String name, Genome genome) {
		super(name, new GraphletTrackImpl(genome));
	}

	@Override
	public GraphletTrack finish() {
		return (GraphletTrack) super.finish((TrackType) GraphletTrackType.INSTANCE);
	}

	/**
	 * Same as finish() but also passes genomeName to the base class's two-argument finish.
	 */
	public GraphletTrack finish(String genomeName) {
		return (GraphletTrack) super.finish((TrackType) GraphletTrackType.INSTANCE, genomeName);
	}
}
