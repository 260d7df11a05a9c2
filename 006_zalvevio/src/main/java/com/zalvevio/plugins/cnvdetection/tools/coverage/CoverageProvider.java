package com.zalvevio.plugins.cnvdetection.tools.coverage;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.bioinformatics.gis.imports.ImportTools;
import com.zalvevio.api.base.bioinformatics.gis.imports.Species;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.io.Serializable;

/**
 * Base class for getting table-like coverage information. Used to abstract
 * between the tabular and the table rows implementation.
 * A coverage provider must be able to find the row index of a given chromosome,
 * reference position and target region, and then iterated from there on.
 *
 */
public abstract class CoverageProvider implements Cleanupable {

	/**
	 * Column indices into a coverage table row. Rows built in this class have seven cells, so
	 * COV_COLUMN must stay the highest index; cells 2, 4 and 5 are left null.
	 */
	static final int COV_COLUMN    = 6;
	static final int CHR_COLUMN    = 0;
	static final int REF_COLUMN    = 1;
	static final int REGION_COLUMN = 3;

	/**
	 *
	 * @param row The row in the CoverageProvider
	 * @return Coverage in this row
	 */
	protected abstract int getCoverage(int row);


	/**
	 *
	 * @param row The row in the CoverageProvider
	 * @return Reference position of the given row.
	 * From 0 and inclusive.
	 */
	protected abstract int getReferencePos(int row);


	/**
	 * Gets the target region of the given row. Should be called only after
	 * ensuring that the given row is in a target region.
	 * @param row The row in the CoverageProvider
	 * @return A String identifying the target region  of this row.
	 */
	protected abstract String getRegionString(int row);

	/**
	 * Get the chromosome of the given row.
	 * @param row The row in the CoverageProvider
	 * @return Chromosome name as a String
	 */
	protected abstract String getChromosome(int row);

	/**
	 *
	 * @return Number of elements in this Coverage Provider.
	 */
	protected abstract int size();

	/**
	 *
	 * @return Sum of the coverage over all rows.
	 */
	public double getCoverageSum() {

		// The sum is kept in a long so many high-coverage rows cannot overflow an int before it is
		// widened to double. An empty provider gives 0.
		long sum = 0;
		CoverageProviderIterator it = iterator(0);
		while (it.hasNext()) {
			it.next();
			sum += it.getCurrentCoverage();
		}
		return sum;
	}


	/**
	 * Find the index of a given target region. The search starts at the given
	 * row and wraps around to the beginning of the table.
	 * @param start The first row to check.
	 * @param chromosome The chromosome
	 * @param firstPos The position we are looking for
	 * @return The row index of the position
	 * @throws AlgoException if the position could not be found
	 */
	public int getFirstRowIndexMatching(int start, Chromosome chromosome, int firstPos) throws AlgoException {

		// Rows from start to the end are checked first, then rows 0 to start, so a full miss costs
		// one check per row. A start at or past size() skips the first loop, and isRowMatching
		// guards the bound in the second.
		int libraryName = -1;
		for (int i = start; i < size(); i++) {

			if (isRowMatching(i, firstPos, chromosome)) {

				libraryName = i;
				break;
			}
		}
		if (libraryName != -1) return libraryName;

		for (int i = 0; i < start; i++) {

			if (isRowMatching(i, firstPos, chromosome)) {

				libraryName = i;
				break;
			}
		}
		if (libraryName != -1) return libraryName;

		throw new AlgoException("The interval was not found in the Coverage table");
	}

	/**
	 * Both rows must lie on the same chromosome and in the same target region. getRegionString may
	 * only be called for rows inside a region.
	 */
	protected void sanityCheck(int firstRowIndex, int lastRowIndex) throws AlgoException {

		if (!getChromosome(lastRowIndex).equals(getChromosome(firstRowIndex))) {

			throw new AlgoException("Chromosome mismatch in coverage table");
		}

		if (!getRegionString(lastRowIndex).equals(getRegionString(firstRowIndex))) {
			throw new AlgoException("Reference mismatch in coverage table");

		}
	}
	public abstract CoverageProviderIterator iterator(int start);

	public interface CoverageProviderIterator {

		boolean hasNext();

		void next();

		int getCurrentCoverage();

		int getCurrentReferencePosition();
	}

	/**
	 * The control coverage table is typically created from flattened baits regions, 
	 * where the overlapping regions have been merged, but the control coverage table needs
	 * to match the baits one by one, overlapping regions and all.
	 *
	 * This method creates a coverage provider for the given target regions, copying
	 * the coverage of each position from the matching row of the given coverage provider.
	 *
	 * @param libraryName Name of the coverage provider, used in the error message
	 * @param cp The coverage provider to copy the coverage from
	 * @param targetRegions The target regions
	 * @return A coverage provider with one row per position of the target regions
	 * @throws AlgoException if a position of the target regions is not found in the coverage provider
	 */
	public static CoverageProvider translateCoverageProviderToMatchFlattenedTargetRegions(String libraryName, CoverageProvider cp, FeatureTrack targetRegions) throws AlgoException {

		int count = 0;
		IoListBuffer<Serializable[]> buffer = new IoListBuffer<Serializable[]>(new DefaultIoList());
		// Rows are scanned forward only and count is never moved back. Each position must match at
		// or after the row matched for the previous position, or the method throws. A position
		// repeated in a row reuses the same matching row.
		for (Chromosome c : targetRegions.getGenome()) {

			for (Feature f : targetRegions.getTracklet(c)) {

				// Region of the bait file
				String region = f.getRegion().toUserString();

				// Chromosomal coordinates
				int start = f.getRegion().getFirstPos().getMin();
				int len = f.getRegion().getBoundingInterval().getMaxLength();

				// For each position within the region, find the coverage in the control set (flattened target regions)
				for (int i = 0; i < len; i ++) {

					int pos = i + start;

					// The target regions are expected to be a flattened subset of the coverage provider
					// Match the reference position
					while (count < cp.size() && !cp.isRowMatching(count, pos, c)) {

						count++;
					}

					// When the scan ran off the end, count equals cp.size(), and isRowMatching
					// returns false instead of reading past the last row.
					if (!cp.isRowMatching(count, pos, c)) {
						throw new AlgoException("Control coverage table not compatible with targets: " + libraryName);
					}

					Serializable[] array = new Serializable[7];
					// Stored one-based because TableRowsCoverageProvider subtracts one on read:
					// zero-based position 99 is stored as 100.
					array[REF_COLUMN]    = pos + 1; // Convert to user format
					array[REGION_COLUMN] = region;
					array[CHR_COLUMN]    = c.getName();
					array[COV_COLUMN]    = cp.getCoverage(count);
					buffer.add(array);
				}
			}
		}

		IoList<Serializable[]> rows = buffer.flush().getList();
		return new TableRowsCoverageProvider(rows);
	}

	private boolean isRowMatching(int row, int pos, Chromosome c) {

		// The bound check comes first, so an index equal to size() is rejected without a lookup.
		// Chromosome names are compared through ImportTools for Species.HUMAN, not by string
		// equality.
		return row < size() && getReferencePos(row) == pos && ImportTools.nameMatchesChromosome(c, Species.HUMAN, getChromosome(row));
	}
}
