/*
 * Builds a graphlet track. The constructor creates an empty track for the genome and passes it,
 * with a name, to the generic builder. Both finish methods complete the build with the graphlet
 * track type, and one of them also passes a name.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;

public class GraphletTrackBuilderImpl
	extends AbstractTrackBuilder<Graphlet, GraphletTrack, GraphletTracklet>
	implements GraphletTrackBuilder
{
	/**
	 * Package-private; the name given here goes to the generic builder when the build starts.
	 */
	GraphletTrackBuilderImpl(String name, Genome genome)
	{
		super(name, new GraphletTrackImpl(genome));
	}

	public GraphletTrack finish()
	{
		return super.finish(GraphletTrackType.INSTANCE);
	}

	/**
	 * Also hands a name to the inherited finish, so the caller can supply a name when the build is
	 * completed.
	 */
	public GraphletTrack finish(String name)
	{
		return super.finish(GraphletTrackType.INSTANCE, name);
	}
}
