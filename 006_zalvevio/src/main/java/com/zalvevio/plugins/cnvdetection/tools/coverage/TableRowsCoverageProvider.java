/*
 * Serves coverage from a list of object-array rows, reading chromosome, reference position, region
 * string and coverage at the column indices CoverageProvider defines. Reference positions are
 * stored one-based and returned zero-based. For example, a row built by
 * translateCoverageProviderToMatchFlattenedTargetRegions stores pos + 1, so getReferencePos gives
 * back pos. The iterator wraps one list iterator from the requested start and keeps the last row
 * it returned, so next must be called before its getters.
 */
package com.zalvevio.plugins.cnvdetection.tools.coverage;

import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.io.Serializable;
import java.util.Iterator;

/**
 * A CoverageProvider based on a list of full table rows
 * 
 */
public class TableRowsCoverageProvider extends CoverageProvider {

	private final IoList<Serializable[]> coverageTableRows;

	public TableRowsCoverageProvider(IoList<Serializable[]> coverageTable) {

		this.coverageTableRows = coverageTable;
	}

	@Override
	public void cleanup() {

		// Releases the row list, after which no getter or iterator of this provider should be
		// used.
		coverageTableRows.cleanup();
	}

	@Override
	public int getCoverage(int row) {

		return (Integer) this.coverageTableRows.get(row)[CoverageProvider.COV_COLUMN];
	}

	@Override
	public int getReferencePos(int row) {

		// The reference table is one-based, but we use zero-based
		return (Integer) this.coverageTableRows.get(row)[CoverageProvider.REF_COLUMN] - 1;

	}

	@Override
	public String getRegionString(int row) {

		return (String) this.coverageTableRows.get(row)[CoverageProvider.REGION_COLUMN];
	}

	@Override
	public String getChromosome(int row) {

		return (String) this.coverageTableRows.get(row)[CoverageProvider.CHR_COLUMN];

	}

	@Override
	public int size() {

		return coverageTableRows.size();
	}


	@Override
	public CoverageProviderIterator iterator(int start) {

		final Iterator<Serializable[]> it = coverageTableRows.movableIterator(start);

        return new CoverageProviderIterator() {
            
        	// Stays null until the first next call; either getter called before that throws a
        	// NullPointerException.
        	Serializable[] current = null;
        	
            public void next() {		
                current = it.next();
            }

            public boolean hasNext() {
                return it.hasNext();
            }

			@Override
			public int getCurrentCoverage() {
				
				return (Integer) current[CoverageProvider.COV_COLUMN];
			}

			@Override
			public int getCurrentReferencePosition() {

				// The reference table is one-based, but we use zero-based
				return (Integer) current[CoverageProvider.REF_COLUMN] - 1;
			}
        };
	}
}
