package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.cytoband.Cytoband;

/**
 * Bands are created with createCytoband and passed to add. finish returns the tracklet, and
 * cleanup comes from Cleanupable.
 */
public interface BandTrackletBuilder extends Cleanupable {
	/**
	 * Add a cytoband to the tracklet of this builder.
	 *
	 * @param band the band to add.
	 */
	void add(Cytoband band);

	/**
	 * Return a newly created Cytoband object from the supplied parameters.
	 *
	 * @param name the name of the band.
	 * @param start the start position of the feature with 0 representing the beginning of the chromosome.
	 * @param end the end position of the feature.
	 * @param stain the name of the staining pattern.
	 *
	 * @return a new Cytoband.
	 */
	Cytoband createCytoband(String name, int start, int end, String stain);

	/**
	 * Finish building and return the completed tracklet.
	 *
	 * @return the completed tracklet.
	 */
	BandTracklet finish();
}
