/*
 * Presents a contig table as rows and columns for display. The constructor reads the table type
 * once and picks its headers, and each per-cell method then switches on the column number. Cell
 * values come from the record at the same row index, with cluster names taken from the table's
 * cluster list when the record has none. Reference columns on a de novo assembly table, and column
 * numbers past the last case, yield placeholders.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table.MultiContigTableIF.TableType;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;

/**
 * The base table model for the table of contigs, other table models can use it as a basis to present the
 * data differently (for example by changing the columns that are presented).
 */
@Deprecated
public class MultiContigTableBaseTableModel implements TypedClcTableModel {
	private MultiContigTableIF mct;
	/**
	 * Set once by the constructor, and read by every per-column method to choose between real
	 * reference data and placeholders.
	 */
	public MultiContigTableIF.TableType type;
	private String[] colHeaders;


	/**
	 * Create a new MultiContigTableTableModel, based on a MultiContigTableIF class.
	 *
	 * @param MultiContigTable must not be null.
	 */
	public MultiContigTableBaseTableModel(final MultiContigTableIF MultiContigTable) {
		mct = MultiContigTable;
		type = mct.getTableType();
		// A de novo assembly table gets four headers, so getColumnCount reports 4 and the
		// reference columns 4 to 7 are hidden.
		if (type == TableType.NOVO_ASSEMBLY) {

			colHeaders = new String[] { "Name", "Length of consensus sequence", "Number of reads",
					"Average coverage" };
		} else {
			colHeaders = new String[] { "Name", "Length of consensus sequence", "Number of reads",
					"Average coverage", "Reference sequence", "Length of reference sequence",
					"Common name reference", "Latin name reference" };
		}
	}


	/**
	 * {@inheritDoc}
	 */
	public int getColumnCount() {
		return colHeaders.length;
	}


	/**
	 * {@inheritDoc}
	 */
	public String getColumnName(final int column) {
		// Unlike getValueAt, an index outside 0 to getColumnCount() - 1 is not mapped to a
		// placeholder, so it throws ArrayIndexOutOfBoundsException.
		return colHeaders[column];
	}


	/**
	 * {@inheritDoc}
	 */
	public String getHeaderText() {
		return null;
	}


	/**
	 * {@inheritDoc}
	 */
	public int getRowCount() {
		return mct.getRecordCount();
	}


	/**
	 * {@inheritDoc}
	 */
	public Object getValueAt(final int row, final int column) {
		final MultiContigTableRecord mr = mct.getRecord(row);
		switch (column) {
		case 0:
			final String name = mr.getClusterName();
			// A null record name falls back to the cluster at the same index, so records and
			// clusters must share row order.
			return name == null ? ((AssemblySequenceCluster) mct.getClusters().get(row)).getName() : name;
		case 1:
			return mr.getMainSequenceLength();

		case 2:
			return mr.getReadCount();

		case 3:
			return mr.getAverageCoverage();

		case 4:
			// Cases 4 to 7 return "not available" for de novo tables when asked for these columns
			// directly, even though getColumnCount excludes them.
			return type == TableType.NOVO_ASSEMBLY ? "not available" : mr.getReferenceName();

		case 5:
			return type == TableType.NOVO_ASSEMBLY ? "not available" : mr.getLenReference();

		case 6:
			return type == TableType.NOVO_ASSEMBLY ? "not available" : mr.getRefCommonName();

		case 7:
			return type == TableType.NOVO_ASSEMBLY ? "not available" : mr.getRefLatinName();
		default:
			return "not available";
		}
	}


	/**
	 * {@inheritDoc}
	 */
	public Class<?> getColumnClass(final int columnIndex) {
		switch (columnIndex) {
		case 0:
			return String.class;
		case 1:
			return Long.class;
		case 2:
			return Long.class;
		case 3:
			return Double.class;
		case 4:
			// Columns that hold no data in a de novo table get no class, so null is returned.
			return type == TableType.NOVO_ASSEMBLY ? null : String.class;
		case 5:
			return type == TableType.NOVO_ASSEMBLY ? null : Long.class;
		case 6:
			return type == TableType.NOVO_ASSEMBLY ? null : String.class;
		case 7:
			return type == TableType.NOVO_ASSEMBLY ? null : String.class;
		default:
			return null;
		}
	}


	/**
	 * {@inheritDoc}
	 */
	public String getColumnDescription(final int columnIndex) {

		switch (columnIndex) {
		case 0:
			return "The name of the read mapping";
		case 1:
			return "The length of the consensus sequence";
		case 2:
			return "The total number of reads";
		case 3:
			return "The average coverage of matches compared to the consensus sequence";
		case 4:
			return type == TableType.NOVO_ASSEMBLY ? "" : "The name of the reference sequence";
		case 5:
			return type == TableType.NOVO_ASSEMBLY ? "" : "The length of the reference sequence";
		case 6:
			return type == TableType.NOVO_ASSEMBLY ? "" : "The common name of the reference sequence";
		case 7:
			return type == TableType.NOVO_ASSEMBLY ? "" : "The latin name of the reference sequence";
		default:
			return "";
		}
	}


	/**
	 * {@inheritDoc}
	 */
	public boolean containsSecondaryData(final int col) {
		// Marks the common and Latin name columns, whatever the table type; getDefaultColumns in
		// the list model uses this to hide them initially.
		return col == 6 || col == 7;
	}
}
