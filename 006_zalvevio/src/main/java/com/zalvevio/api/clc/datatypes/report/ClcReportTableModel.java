package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.report.CLCTableModelValue;

import java.io.ObjectStreamException;
import java.util.Arrays;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * A read-only table of strings. Edits and listeners are ignored, so no change events are ever
 * sent.
 */
public class ClcReportTableModel implements Replaceable, TableModel {

	private static final long serialVersionUID = 1L;

	String[] columnNames;
	String[][] table;

	private TableCellColorProvider tableCellColorProvider;

	/**
	 * Empty constructor for object streams
	 */
	public ClcReportTableModel() {};

	/**
	 * Construct model from contents.
	 *
	 * @param columnNames a name for each column
	 * @param table an array of rows, each with objects in whatever column order the
	 *            client wants.
	 */
	public ClcReportTableModel(String[] columnNames, String[][] table) {
		this(columnNames, table, TableCellColorProvider.getTableCellNoColorProvider());
	}

	/**
	 * Construct model from contents with cell colors.
	 *
	 * @param columnNames a name for each column
	 * @param table an array of rows, each with objects in whatever column order the
	 *            client wants.
	 * @param cellColorProvider a provider for cell background colors.
	 */
	public ClcReportTableModel(String[] columnNames, String[][] table, TableCellColorProvider cellColorProvider) {
		// The arrays are stored without copying. ensureNonEmptyColumnNames may change the caller's
		// columnNames array, which must not be null.
		this.columnNames = columnNames;
		this.table = table;
		this.tableCellColorProvider = cellColorProvider;
		ensureNonEmptyColumnNames();
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		CLCTableModelValue rv = new CLCTableModelValue();
		rv.columnNames = columnNames;
		rv.table = table;
		rv.tableCellColorProvider = tableCellColorProvider;
		return rv;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		CLCTableModelValue rv = (CLCTableModelValue) value;
		this.table = rv.table;
		this.columnNames = rv.columnNames;
		this.tableCellColorProvider = (TableCellColorProvider) rv.tableCellColorProvider;
		// Values stored without a color provider get the no-color provider, so getBackgroundColor
		// does not meet a null provider.
		if(tableCellColorProvider == null) {
			tableCellColorProvider = TableCellColorProvider.getTableCellNoColorProvider();
		}
	}

	@Override
	public int getRowCount() {
		return table.length;
	}

	@Override
	public int getColumnCount() {
		// The column count comes from the first row, not from columnNames. An empty table has 0
		// columns even when names are given.
		return table.length > 0 ? table[0].length : 0;
	}

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	public String[][] getTable() {
		return table;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	@Override
	public String getValueAt(int rowIndex, int columnIndex) {
		return table[rowIndex][columnIndex];
	}

	public ColorChoice getBackgroundColor(int rowIndex, int columnIndex) {
		return tableCellColorProvider.getBackgroundColor(rowIndex, columnIndex);
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		// No implementation
	}

	@Override
	public void addTableModelListener(TableModelListener listener) {
		// No implementation
	}

	@Override
	public void removeTableModelListener(TableModelListener listener) {
		// No implementation
	}

	/**
	 * The adapter reads through to this model, so later changes to the arrays show in it. It has
	 * no header text.
	 */
	public TypedClcTableModel asClcTableModel() {
		return new TypedClcTableModel() {
			@Override
			public Object getValueAt(int row, int column) {
				return ClcReportTableModel.this.getValueAt(row, column);
			}

			@Override
			public String getColumnName(int column) {
				return ClcReportTableModel.this.getColumnName(column);
			}

			@Override
			public int getRowCount() {
				return ClcReportTableModel.this.getRowCount();
			}

			@Override
			public int getColumnCount() {
				return ClcReportTableModel.this.getColumnCount();
			}

			@Override
			public String getHeaderText() {
				return null;
			}

			@Override
			public Class<?> getColumnClass(int col) {
				return ClcReportTableModel.this.getColumnClass(col);
			}
		};
	}

	@Override
	public boolean equals(Object obj) {
		// The color provider is not compared, and hashCode leaves it out as well.
		if (obj == this) return true;
		if (!(obj instanceof ClcReportTableModel)) return false;
		ClcReportTableModel other = (ClcReportTableModel) obj;
		return Arrays.equals(columnNames, other.columnNames)
			&& Arrays.deepEquals(table, other.table);
	}

	@Override
	public int hashCode() {
		// Content-based, consistent with equals
		return 31 * Arrays.hashCode(columnNames) + Arrays.deepHashCode(table);
	}

	/**
	 * Ensure that the table has no empty first column header. If every column name is
	 * empty, nothing is done; otherwise an empty first column name is replaced by " ".
	 */
	private void ensureNonEmptyColumnNames() {
		// Only the first name is replaced. For example, {"", "Count"} becomes {" ", "Count"},
		// while {"", ""} and {"Name", ""} stay unchanged. An empty array is left as is.
		boolean nonEmptyHeader = Arrays.stream(columnNames).anyMatch(name -> name != null && !name.isEmpty());
		if (nonEmptyHeader && (columnNames[0] == null || columnNames[0].isEmpty())) {
			columnNames[0] = " "; // Just set the column name to a non-empty string.
		}
	}
}
