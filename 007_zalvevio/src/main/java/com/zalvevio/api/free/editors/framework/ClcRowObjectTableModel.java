package com.zalvevio.api.free.editors.framework;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;

/**
 * A Repainable table model where the table cell objects returned are ClcTableCellObjects which wraps an object
 * and the object to use as object for the row to which this cell object belongs.
 */
public abstract class ClcRowObjectTableModel extends RepaintableTableModel {

	private static final long serialVersionUID = 6689578414511813464L;

	public final Object getValueAt(int rowIndex, int columnIndex) {
		Object value = getClcValueAt(rowIndex, columnIndex);
		// getClcValueAt must not return null for a shown cell, because the wrapper rejects null
		// with IllegalArgumentException.
		return new ClcTableCellObject(value, getToolTip(value, rowIndex, columnIndex), getRowObject(rowIndex));
	}

	public final Class<?> getColumnClass(int columnIndex) {
		// Row 0 is probed even when the table has no rows. A null value falls back to the
		// superclass. The class reported is that of the raw value, not of the wrapper.
		Object value = getClcValueAt(0, columnIndex);
		if(value != null){
			return value.getClass();
		}else{
			return super.getColumnClass(columnIndex);
		}
	}

	protected PersistenceStructure getRowObject(int rowIndex) {
		return null;
	}

	protected abstract Object getClcValueAt(int rowIndex, int columnIndex);

	public abstract String getToolTip(Object value, int rowIndex, int columnIndex);

}
