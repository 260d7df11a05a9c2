/*
 * Interface for the table view of an expression track: row-indexed access to chromosome, region
 * and track placement, plus fixed column label strings.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.table.FilterableTableEntry;
import com.zalvevio.api.free.datatypes.AsynchronousClcTableModel;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.List;

public interface ExpressionTrackTableModel
		extends TypedClcTableModel, AsynchronousClcTableModel,
		FilterableTableEntry.TableModelWithFilterableTableEntryMixin {

	/**
	 * Fixed label strings shared by implementations and callers, so changing a value changes every
	 * label matched on it.
	 */
	public static final String FEATURE_NAME = "Name";

	public static final String CHROMOSOME = "Chromosome";

	public static final String REGION = "Region";

	public static final String EXPRESSION_VALUE = "Expression value";

	/**
	 * Distinguishes rows placed on the track from rows that are not, for which chromosome and
	 * region may have no meaning.
	 */
	public boolean isOnTrack(int row);

	public Chromosome getChromosome(int row);

	public Region getRegion(int row);

	public List<String> getTagNames();

	/**
	 * Looks a row index up from a chromosome and position; "first" means the lowest index when
	 * several rows share the position.
	 */
	public int getFirstIndexOfPosition(Chromosome chromosome, Position position);
}
