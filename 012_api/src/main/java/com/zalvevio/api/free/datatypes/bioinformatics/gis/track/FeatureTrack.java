/*
 * Interface for feature tracks, made of one tracklet per chromosome, that can be shown as a table.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public interface FeatureTrack extends TrackOfFeatures, Tabular {

	@Override
	FeatureTracklet getTracklet(Chromosome chromosome);

	/**
	 * Builds a new list on each call, in the iteration order of getGenome.
	 */
	@Override
	default List<FeatureTracklet> getTracklets() {
		List<FeatureTracklet> result = new ArrayList<>();
		for (Chromosome c : getGenome()) {
			result.add(getTracklet(c));
		}
		return result;
	}

	/**
	 * Casts getTrackType, so it throws ClassCastException if an implementation reports a type that
	 * is not a FeatureTrackType.
	 */
	default FeatureTrackType getFeatureTrackType() {
		return (FeatureTrackType) getTrackType();
	}

	Set<String> getFeatureTypes();

	@Override
	FeatureTrackTableModel getTableModel();

}
