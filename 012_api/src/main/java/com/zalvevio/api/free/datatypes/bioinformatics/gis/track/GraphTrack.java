/*
 * Interface for a graph track made of numeric signal sources, with one GraphTracklet per
 * chromosome.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;

import java.util.ArrayList;
import java.util.List;

public interface GraphTrack extends Track<DoubleSource> {

	@Override
	GraphTracklet getTracklet(Chromosome chromosome);

	/**
	 * Builds a new list on each call, in getGenome order.
	 */
	@Override
	default List<GraphTracklet> getTracklets() {
		List<GraphTracklet> result = new ArrayList<>();
		for (Chromosome c : getGenome()) {
			result.add(getTracklet(c));
		}
		return result;
	}

}
