/*
 * Shows a fixed array of objects as a five-column table: the object itself, its description, the
 * dates of its first and last history entries, and its owner.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.mlst.table;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

import java.util.Date;
import java.util.List;

public final class ClcObjectsListTableModel extends RepaintableTableModel {

	private static final long serialVersionUID = -3664754612787597587L;

	private static final String[] HEADERS = { "Element", "Description", "Creation", "Last Modification", "Owner" };

	private final ClcObject[] objects;

	public ClcObjectsListTableModel(ClcObject[] objects) {
		this.objects = objects;
	}

	@Override
	public int getColumnCount() {
		return HEADERS.length;
	}

	@Override
	public String getColumnName(int column) {
		return HEADERS[column];
	}

	@Override
	public int getRowCount() {
		return objects.length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		ClcObject obj = objects[rowIndex];
		List<HistoryEntry> history = obj.getHistory().getEntries();
		// Both dates are read before the column is chosen, so every cell, not only the date
		// columns, needs an object with at least one history entry. With a single entry, both
		// dates are the same.
		HistoryEntry start = history.get(0);
		HistoryEntry end = history.get(history.size() - 1);
		Date startDate = start.getDate();
		Date endDate = end.getDate();

		switch (columnIndex) {
		case 0:
			return obj;
		case 1:
			return obj.getDescription();
		case 2:
			return startDate;
		case 3:
			return endDate;
		case 4:
			return obj.getOwner();
		default:
			return obj;
		}
	}
}
