/*
 * Builds a graph track whose items are double sources. The constructor creates an empty track for
 * the genome and hands it, with the name, to the generic track builder; finish completes it with
 * the graph track type.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTracklet;

/**
 * Implementation of {@linkplain GraphTrackBuilder}
 *
 */
public class GraphTrackBuilderImpl
	extends AbstractTrackBuilder<DoubleSource, GraphTrack, GraphTracklet>
	implements GraphTrackBuilder
{
	/**
	 * Package-private, so builders are created only from this package.
	 */
	GraphTrackBuilderImpl(String name, Genome genome)
	{
		super(name, new GraphTrackImpl(genome));
	}

	@Override
	public GraphTrack finish()
	{
		// The unqualified call resolves to the inherited finish(type) because this class declares
		// no method of that form, so it acts like the super calls in the other builders.
		return finish(GraphTrackType.INSTANCE);
	}
}
