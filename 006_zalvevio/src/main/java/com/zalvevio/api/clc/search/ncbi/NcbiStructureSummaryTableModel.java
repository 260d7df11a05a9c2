/*
 * Table model showing NCBI structure search hits in ten columns, from accession through ligand
 * count, with a tooltip for each column and only the first six shown by default. Each cell casts
 * the row's summary to StructureSummary and reads one field, so every row must be of that type.
 */
package com.zalvevio.api.clc.search.ncbi;

import com.zalvevio.api.clc.search.SeqDbSummary;
import com.zalvevio.api.clc.search.SummaryTableModel;

import java.util.List;

public class NcbiStructureSummaryTableModel extends SummaryTableModel {

  private static final long serialVersionUID = 6551036451317393553L;

  String[] columnNames = { "Accession", "Description", "Resolution", "Method",
      "Organism", "Deposit Date", "EC", "Pdb Class", "Ligand Code", "Ligands" };


  /**
   *
   * @param summaries the structure summaries to show
   */
  public NcbiStructureSummaryTableModel(List<SeqDbSummary> summaries) {
    super(summaries);
  }

  @Override
  public String getToolTip(int columnIndex) {
    // Tooltips follow the order of columnNames; any other index falls back to the superclass
    // tooltip.
    switch (columnIndex) {

    case 0:
      return "Accession number";
    case 1:
      return "Description";
    case 2:
      return "Resolution for structure";
    case 3:
      return "Experimental method used";
    case 4:
      return "Organism";
    case 5:
      return "Deposit date";
    case 6:
      return "Enzyme classification";
    case 7:
      return "PDB class";
    case 8:
      return "Ligand code";
    case 9:
      return "Number of ligands or non-polymer structures";
    default:
      return super.getToolTip(columnIndex);
    }
  }

  @Override
  public boolean[] getDefaultColumns() {
    // Sized from getColumnCount so it matches columnNames; indices 0 to 5 (Accession through
    // Deposit Date) become true and the remaining four stay false.
    boolean[] b = new boolean[getColumnCount()];
    for (int i = 0; i < 6; ++i) {
      b[i] = true;
    }
    return b;
  }


  @Override
  public String getColumnName(int col) {
    return columnNames[col];
  }

  @Override
  public int getColumnCount() {
    return columnNames.length;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    // A summary that is not a StructureSummary makes the cast throw ClassCastException; an unknown
    // column returns null.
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
      return ((StructureSummary) summaries.get(rowIndex)).ligCount;
    default:
      return null;
    }
  }

}
