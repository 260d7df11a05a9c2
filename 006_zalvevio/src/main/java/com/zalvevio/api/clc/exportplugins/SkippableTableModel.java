/*
 * Presents a table with its skipped columns removed by mapping each visible column index to its
 * index in the wrapped table; rows pass through unchanged.
 */
package com.zalvevio.api.clc.exportplugins;

import com.zalvevio.api.free.datatypes.ClcTableModel;

public class SkippableTableModel implements ClcTableModel {
	private final ClcTableModel tableModel;
	private final int[] originalColumnIndices;

	public SkippableTableModel(ClcTableModel tableModel, ColumnSelectableExportPlugin.ColumnSkipModel skipModel) {
		this.tableModel = tableModel;
		int columnCount = tableModel.getColumnCount();
		int includeCount = 0;

		int thisCurIndex;
		// The first pass counts the kept columns to size the array, and the second fills it in
		// order; with columns 1 and 3 of five skipped, the map is [0, 2, 4].
		for(thisCurIndex = 0; thisCurIndex < columnCount; ++thisCurIndex) {
			if (!skipModel.skip(thisCurIndex)) {
				++includeCount;
			}
		}

		this.originalColumnIndices = new int[includeCount];
		thisCurIndex = 0;

		for(int columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
			if (!skipModel.skip(columnIndex)) {
				this.originalColumnIndices[thisCurIndex] = columnIndex;
				++thisCurIndex;
			}
		}

	}

	public int getColumnCount() {
		return this.originalColumnIndices.length;
	}

	public String getColumnName(int column) {
		// In that example, visible column 1 reads wrapped column 2.
		int originalColumnIndex = this.originalColumnIndices[column];
		return this.tableModel.getColumnName(originalColumnIndex);
	}

	public int getRowCount() {
		return this.tableModel.getRowCount();
	}

	public Object getValueAt(int row, int column) {
		int originalColumnIndex = this.originalColumnIndices[column];
		return this.tableModel.getValueAt(row, originalColumnIndex);
	}

	public String getHeaderText() {
		throw new UnsupportedOperationException("Did not expect this to be called");
	}
}
