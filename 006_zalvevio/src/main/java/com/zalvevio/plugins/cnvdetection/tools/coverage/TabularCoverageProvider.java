/*
 * Adapts a coverage table to CoverageProvider by reading single cells at the shared column
 * indices. The one-based reference column is shifted to zero-based. The iterator takes the table's
 * row iterator, moves it to the requested start and caches each row returned by next for its two
 * getters. cleanup releases nothing, so the table stays usable after it.
 */
package com.zalvevio.plugins.cnvdetection.tools.coverage;

import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;

/**
 * A Coverage Provider built around the coverage table
 * 
 */
public class TabularCoverageProvider extends CoverageProvider {

	private final GeneralClcTabular coverageTable;


	public TabularCoverageProvider(GeneralClcTabular coverageTable) {

		this.coverageTable = coverageTable;
	}

	@Override
	public void cleanup() {}

	@Override
	public int getCoverage(int row) {

		// The cast unboxes the cell, so the coverage column must hold an Integer; a null or
		// differently typed cell fails here.
		return (Integer) coverageTable.getValueAt(row, CoverageProvider.COV_COLUMN);
	}

	@Override
	public int getReferencePos(int row) {

		// The reference table is one-based, but we use zero-based
		return (Integer) coverageTable.getValueAt(row, CoverageProvider.REF_COLUMN) - 1;
	}

	@Override
	public String getRegionString(int row) {

		return (String) coverageTable.getValueAt(row, CoverageProvider.REGION_COLUMN);
	}

	@Override
	public String getChromosome(int row) {

		return (String) coverageTable.getValueAt(row, CoverageProvider.CHR_COLUMN);

	}

	@Override
	public int size() {

		return coverageTable.getRowCount();
	}

	@Override
	public CoverageProviderIterator iterator(int start) {

		final MovableObjectIterator<GeneralClcTabular.Row> it = coverageTable.iterator();
		// Positions the row iterator at start before wrapping it, so getCoverageSum, which passes
		// 0, walks the table from its first row.
		it.moveTo(start);

        return new CoverageProviderIterator() {

        	// Null until next is first called, so the getters below need a preceding next.
        	GeneralClcTabular.Row current = null;

            public void next() {
                current = it.next();
            }

            public boolean hasNext() {
                return it.hasNext();
            }

			@Override
			public int getCurrentCoverage() {

				return (Integer) current.getCell(CoverageProvider.COV_COLUMN);
			}

			@Override
			public int getCurrentReferencePosition() {

				// Matches getReferencePos, so iteration and random access agree, e.g. cell 101
				// gives position 100.
				return (Integer) current.getCell(CoverageProvider.REF_COLUMN) - 1;
			}
        };
	}
}
