package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.report.CLCTableModelValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * A CLC specification of a read-only TableModel of strings.
 */
public class ClcReportTableModel implements Replaceable, TableModel{

	private static final long serialVersionUID = 1L;
	
	String[] columnNames;
	
	/**
	 * Intended for table cell data. The table should be regular. 
	 */
	String[][] table;
	
	/**
	 * Excluded from equals and hashCode, so two models that differ only in coloring are equal.
	 */
	private TableCellColorProvider tableCellColorProvider;
	
	public ClcReportTableModel() {
		; // NOOP
	}
	
	/** Creates a table model with {@link TableCellColorProvider#getTableCellNoColorProvider()} as the color provider.
	 *  @param columnNames Column names.
	 *  @param table The table values. The number of values in each row must be the same. Must not be null.
	 */
	public ClcReportTableModel(String[] columnNames, String[][] table){
		// Requires columnNames to be non-null, because the constructor streams over it.
		this(columnNames, table, TableCellColorProvider.getTableCellNoColorProvider());
	}
	
	/**
	 * Create a ClcReportTableModel with predefined columnNames and table content. 
	 * @param columnNames
	 *        The column names.
	 * @param table
	 *        The table. The table is expected to be regular, i.e. all rows must contain the same amount of table cells.
	 *        Must not be null.
	 * @param tableCellColorProvider
	 *        The class that is called to provide color for each of the table's cells.
	 */
	public ClcReportTableModel(String[] columnNames, String[][] table, TableCellColorProvider tableCellColorProvider){
		this.columnNames = columnNames;
		this.table = table;
		this.tableCellColorProvider = tableCellColorProvider;
		// Writes into the caller's columnNames array, not a copy.
		ensureNonEmptyColumnNames();
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		CLCTableModelValue value = new CLCTableModelValue();
		value.columnNames = columnNames;
		value.table = table;
		value.tableCellColorProvider = this.tableCellColorProvider;
		return value;
	}

	@Override
	public void restoreState(Object object) throws ObjectStreamException {
		CLCTableModelValue value = (CLCTableModelValue) object;
		table = value.table;
		columnNames = value.columnNames;
		// A missing provider falls back to the no-color provider, so getBackgroundColor never
		// meets a null provider.
		if (null == value.tableCellColorProvider) {
			tableCellColorProvider = TableCellColorProvider.getTableCellNoColorProvider();
		} else {
			tableCellColorProvider = (TableCellColorProvider) value.tableCellColorProvider;
		}
	}

	
	@Override
	public int getRowCount() {
		return table.length;
	}
	
	@Override
	public int getColumnCount() {
		// The width comes from the first row, not from columnNames. A table with no rows reports 0
		// columns even when column names exist.
		return table.length>0 ? table[0].length : 0;
	}
	
	@Override
	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}
	
	public String[] getColumnNames(){
		return columnNames;
	}
	
	public String[][] getTable(){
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
		// No bounds check is made. Out-of-range indexes throw ArrayIndexOutOfBoundsException.
		return table[rowIndex][columnIndex];
	}
	
	public ColorChoice getBackgroundColor(int rowIndex, int columnIndex) {
		return tableCellColorProvider.getBackgroundColor(rowIndex, columnIndex);
	}
	
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		; // NOOP
	}

	// NOTE: If addTableModelListener is ever implemented, please take a look at the equals method (cf getTable()).  
	
	@Override
	public void addTableModelListener(TableModelListener l) {
		; // NOOP
	}
	
	@Override
	public void removeTableModelListener(TableModelListener l) {
		; // NOOP
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
            return true;
        }
        if (!(obj instanceof ClcReportTableModel)) {
            return false;
        }
        ClcReportTableModel that = (ClcReportTableModel) obj;
        // Compares cells by deep array equality. hashCode uses the matching deep hash, so equal
        // models hash alike.
        return Arrays.equals(this.columnNames, that.columnNames)
            && Arrays.deepEquals(this.table, that.table);  		
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(Arrays.hashCode(columnNames), Arrays.deepHashCode(table));
	}
	
	/**
	 * Ensure that there will always be column 0 if there is at least one non-null/non-empty column name.
	 */
	private void ensureNonEmptyColumnNames() {
		// For example, {"", "A"} becomes {" ", "A"}. {"", null} and an empty array stay unchanged,
		// and an empty array never reaches index 0.
		if (Arrays.stream(columnNames).anyMatch(s -> s != null && !s.isEmpty())
				&& (columnNames[0] == null || columnNames[0].isEmpty())) {
			columnNames[0] = " ";
		}
	}
}
