/*
 * Shows a MultiContigTableIF as a typed table with one row per record. The column set is fixed
 * when the model is built: four columns for a de novo table and eight for a reference assembly,
 * the last four describing the reference. Columns 4 to 7 also check the type, giving placeholder
 * values, null classes and empty descriptions for de novo tables, and any index past 7 gets the
 * same defaults. Columns 6 and 7 are reported as secondary data.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table.MultiContigTableIF.TableType;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;

/**
 * TableModel used to display information about MultiContig Tables
 */

@Deprecated
public class MultiContigTableBaseTableModel implements TypedClcTableModel {

    private MultiContigTableIF mct;

    private String[] colHeaders;
    /**
     * Read from the table once in the constructor.
     */
    public MultiContigTableIF.TableType type;

    public MultiContigTableBaseTableModel(MultiContigTableIF mct) {
        this.mct = mct;
        type = mct.getTableType();
        if (type == TableType.NOVO_ASSEMBLY) {
            // De novo tables have no reference, so only the first four headers are used.
            colHeaders = new String[] { "Name", "Length of consensus sequence", "Number of reads",
                    "Average coverage" };
        } else {
            colHeaders = new String[] { "Name", "Length of consensus sequence", "Number of reads",
                    "Average coverage", "Reference sequence", "Length of reference sequence", "Common name reference",
                    "Latin name reference" };
        }
    }

    public int getColumnCount() {
        return colHeaders.length;
    }

    public String getColumnName(int i) {
        return colHeaders[i];
    }

    public String getHeaderText() {
        // No header text is supplied.
        return null;
    }

    public int getRowCount() {
        // Rows follow the record count, so each row index is also a record index.
        return mct.getRecordCount();
    }

    public Object getValueAt(int row, int col) {
        // Each call fetches the record for the row, so values follow the table's current records.
        MultiContigTableRecord r = mct.getRecord(row);
        switch (col) {
        case 0:
            String n = r.getClusterName();
            if (n == null) {
                // Fall back to the name of the cluster itself
                n = mct.getClusters().get(row).getName();
            }
            return n;
        case 1:
            return r.getMainSequenceLength();
        case 2:
            return r.getReadCount();
        case 3:
            return r.getAverageCoverage();
        case 4:
        	// For de novo tables columns 4 to 7 give a placeholder string instead of reference
        	// data.
        	return type == TableType.NOVO_ASSEMBLY ? "not available" : r.getReferenceName();
        case 5:
        	return type == TableType.NOVO_ASSEMBLY? "not available" : r.getLenReference();
        case 6:
        	return type == TableType.NOVO_ASSEMBLY? "not available" : r.getRefCommonName();
        case 7:
        	return type == TableType.NOVO_ASSEMBLY? "not available" : r.getRefLatinName();
        default:
            return "not available";
        }

    }

    public Class<?> getColumnClass(int c) {
        switch (c) {
        case 0:
            return String.class;
        case 1:
            return Long.class;
        case 2:
            return Long.class;
        case 3:
            return Double.class;
        case 4:
            // Reference columns have no class in a de novo table, as do indexes past 7.
            return type ==TableType.NOVO_ASSEMBLY? null : String.class;
        case 5:
            return type == TableType.NOVO_ASSEMBLY? null : Long.class;
        case 6:
            return type == TableType.NOVO_ASSEMBLY? null : String.class;
        case 7:
            return type == TableType.NOVO_ASSEMBLY ? null : String.class;
        default:
            return null;
        }
    }

    public String getColumnDescription(int c) {
        switch (c) {
        case 0:
            return "The name of the read mapping";
        case 1:
            return "The length of the consensus sequence";
        case 2:
            return "The total number of reads";
        case 3:
            return "The average coverage of matches compared to the consensus sequence";
        case 4:
            // Reference columns have an empty description in a de novo table.
            return type == TableType.NOVO_ASSEMBLY ? "": "The name of the reference sequence";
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

	@Override
	public boolean containsSecondaryData(int column) {
		// Marks the reference common and Latin name columns as secondary, which the repaintable
		// model uses to hide them by default.
		return (column == 6 || column == 7);
	}
}
