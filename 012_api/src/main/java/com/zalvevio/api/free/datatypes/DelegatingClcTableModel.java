package com.zalvevio.api.free.datatypes;

/**
 * Simple wrapping class for {@link ClcTableModel}, which can 
 * for exemple be use on your {@link javax.swing.table.TableCellRenderer}
 * or {@link javax.swing.table.TableCellEditor} to render some 
 * of the columns differently.
 *
 * @see javax.swing.table.TableCellRenderer
 * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(JTable, Object, boolean, int, int)
 * @see javax.swing.table.TableModel
 */
public abstract class DelegatingClcTableModel implements ClcTableModel {
	/**
	 * Every method forwards here unchanged; subclasses override only what they render differently.
	 */
	protected final ClcTableModel inner;
	
	/**
	 * inner is not checked for null, so a null one fails on the first delegated call.
	 */
	protected DelegatingClcTableModel(ClcTableModel inner) {
		super();
		this.inner = inner;
	}
	public Object getValueAt(int rowIndex, int columnIndex) {
		return inner.getValueAt(rowIndex, columnIndex);
	}

	public String getColumnName(int column) {
		return inner.getColumnName(column);
	}

	public int getRowCount() {
		return inner.getRowCount();
	}

	public int getColumnCount() {
		return inner.getColumnCount();
	}

	public String getHeaderText() {
		return inner.getHeaderText();
	}
}
