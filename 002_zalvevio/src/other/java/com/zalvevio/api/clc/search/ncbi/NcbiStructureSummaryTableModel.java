/*
 * Table model that shows NCBI structure search hits, one StructureSummary per row, in ten columns
 * whose names, tooltips and values are matched by index. Only the first six columns are shown by
 * default.
 */
package com.zalvevio.api.clc.search.ncbi;

import com.zalvevio.api.clc.search.SeqDbSummary;
import com.zalvevio.api.clc.search.SummaryTableModel;

import java.util.List;

public class NcbiStructureSummaryTableModel extends SummaryTableModel {

    private static final long serialVersionUID = 6551036451317393553L;
    String[] columnNames =
    {
        "Accession", "Description", "Resolution", "Method", "Organism",
        "Deposit Date", "EC", "Pdb Class",  "Ligand Code", "Ligands"
    };

    public NcbiStructureSummaryTableModel(List<SeqDbSummary> summaries) {
        super(summaries);
    }

    @Override
    public String getToolTip(int i) {
        // Tooltip indexes follow columnNames; any other index falls back to the parent's tooltip.
        switch(i){

        case 0: return "Accession number";
        case 1: return "Description";
        case 2: return "Resolution for structure";
        case 3: return "Experimental method used";
        case 4: return "Organism";
        case 5: return "Deposit date";
        case 6: return "Enzyme classification";
        case 7: return "PDB class";
        case 8: return "Ligand code";
        case 9: return "Number of ligands or non-polymer structures";

        default: return super.getToolTip(i);

        }
    }

    @Override
    public boolean[] getDefaultColumns() {
        // Array length comes from getColumnCount, so it always matches columnNames.
        final boolean[] r = new boolean[getColumnCount()];
        // Columns 0 to 5 (Accession through Deposit Date) start visible; EC, Pdb Class, Ligand
        // Code and Ligands are off by default.
        for (int i = 0; i < 6; i++) {
            r[i] = true;
        }
        return r;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Every row must be a StructureSummary; another SeqDbSummary subtype fails with a
        // ClassCastException on any column.
        switch (columnIndex) {
            case 0:
                return ((StructureSummary) summaries.get(rowIndex)).accession;
            case 1:
                return ((StructureSummary) summaries.get(rowIndex)).definition;
            case 2:
                return ((StructureSummary) summaries.get(rowIndex)).resolution;
            case 3:
                return ((StructureSummary) summaries.get(rowIndex)).expMethod;
            case 4:
                return ((StructureSummary) summaries.get(rowIndex)).organism;
            case 5:
                return ((StructureSummary) summaries.get(rowIndex)).depositDate;
            case 6:
                return ((StructureSummary) summaries.get(rowIndex)).eC;
            case 7:
                return ((StructureSummary) summaries.get(rowIndex)).pdbClass;
            case 8:
                return ((StructureSummary) summaries.get(rowIndex)).ligCode;
            case 9:
                // Ligand count is returned as the summary's String, not parsed to a number.
                return ((StructureSummary) summaries.get(rowIndex)).ligCount;
            default:
                return null;

        }

    }
}
