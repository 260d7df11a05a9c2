/*
 * Interface for a graphlet track, with one GraphletTracklet per chromosome, that can also be
 * viewed through a GraphletTableModel.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface declaration for the GraphletTrack.
 *
 */
public interface GraphletTrack extends Track<Graphlet>, Tabular {

	/**
	 * Filter type to use in a FilterableTableEntry
	 */
	public static final String FEATURE_TYPE = "Graphlet";

	@Override
	GraphletTracklet getTracklet(Chromosome chromosome);

	/**
	 * Returns a fresh list each call, holding one tracklet per chromosome in getGenome iteration
	 * order.
	 */
	@Override
	default List<GraphletTracklet> getTracklets() {
		List<GraphletTracklet> result = new ArrayList<>();
		for (Chromosome c : getGenome()) {
			result.add(getTracklet(c));
		}
		return result;
	}

	@Override
	GraphletTableModel getTableModel();

}
