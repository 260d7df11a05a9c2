/*
 * Shows a MotifList as a four-column table (name, motif, description, type) with one row per name.
 * Each row reads the same index from the list's separate per-column lists, so those lists are
 * expected to line up. The constructor registers a listener that fires a data change when the list
 * changes, and cleanup removes that listener again.
 */
package com.zalvevio.api.clc.util.tabular;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.datatypes.bioinformatics.motif.MotifList;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

public class MotifListTableModel extends RepaintableTableModel implements Cleanupable {
	
	private static final long serialVersionUID = -1779153516244052894L;
	private MotifList motifList;
	final MotifList.DataChangeListener listener;

	private static String[] columnNames = {"Name", "Motif", "Description", "Type"};

	public MotifListTableModel(MotifList motifList) {
		this.motifList = motifList;
		this.listener = new MotifList.DataChangeListener() {
			@Override
			public void dataChanged() {
				fireTableDataChanged();
			}
		};
		motifList.addDataChangeListener(listener);
	}

        @Override
	public int getColumnCount() {
		return columnNames.length;
	}
        @Override
	public int getRowCount() {
		// The row count comes from the names list only, so the other lists must be at least as
		// long.
		return motifList.getNames().size();
	}
        @Override
	public String getColumnName(int column) {
		return columnNames[column];
	}
        @Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		switch (columnIndex) {
		case 0:
			return motifList.getNames().get(rowIndex);
		case 1:
			return motifList.getMotifs().get(rowIndex);
		case 2:
			return motifList.getDescriptions().get(rowIndex);
		case 3:
			return motifList.getTypes().get(rowIndex);
		default:
			return null;
		}
	}
	
	@Override
	public void cleanup() {
		// Removes the same listener instance the constructor registered.
		motifList.removeDataChangeListener(listener);
	}

}
