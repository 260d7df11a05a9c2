package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

/**
 * The table of the graphlets of a graphlet track, one row per graphlet.
 */
public interface GraphletTableModel extends TypedClcTableModel {

	/**
	 * The chromosome of the graphlet of the row.
	 */
	public Chromosome getChromosome(int row);

	/**
	 * The region of the graphlet of the row.
	 */
	public Region getRegion(int row);
}
