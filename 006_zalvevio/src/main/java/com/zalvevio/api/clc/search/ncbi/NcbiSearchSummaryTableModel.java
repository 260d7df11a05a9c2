/*
 * Table model showing NCBI search hits in five columns: hit order, accession as an HTML link,
 * description, modification date and length. The link target comes from a function the caller
 * supplies.
 */
package com.zalvevio.api.clc.search.ncbi;

import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.util.HtmlTools;
import com.zalvevio.api.clc.search.SeqDbSummary;
import com.zalvevio.api.clc.search.SummaryTableModel;

import java.util.List;
import java.util.function.Function;

public class NcbiSearchSummaryTableModel extends SummaryTableModel {
  private static final long serialVersionUID = 4893796063866358803L;

  String[] columnNames = { "Hit", "Accession", "Description", "Modification Date",
      "Length" };

  private final Function<SeqDbSummary, String> urlMapper;
  /**
   *
   * @param summaries the summaries to show
   * @param urlMapper maps a summary to the URL its accession links to
   */
  public NcbiSearchSummaryTableModel(List<SeqDbSummary> summaries, Function<SeqDbSummary, String> urlMapper) {
    super(summaries);
    this.urlMapper = urlMapper;
  }


  @Override
  public int[] getColumnSizes() {
    // Relative widths, one per column, with the description getting the most room.
    return new int[] { 1, 2, 8, 2, 2 };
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
    // Length arrives as text and is parsed for every cell, whatever the column; null, empty or
    // non-numeric text leaves -1, so a length of "abc" displays as -1.
    String length = summaries.get(rowIndex).length;
    Integer integerLgt = -1;

    if (length != null && length.length() > 0){
      try {
        integerLgt = Integer.valueOf(length);
      } catch (NumberFormatException nfe){
        // Ignore
      }

    }
    switch(columnIndex){
    case 0:
      return summaries.get(rowIndex).arrivalOrder;
    case 1:
      SeqDbSummary value = summaries.get(rowIndex);
      // urlMapper turns the row's summary into the link target, and the anchor is wrapped in html
      // tags so the cell renders as a hyperlink.
      return new HtmlString(String.valueOf("<html>" + HtmlTools.getHyperlink(urlMapper.apply(value), value.accession)  + "</html>"));

    case 2:
      return summaries.get(rowIndex).definition;
    case 3:
      return summaries.get(rowIndex).updateDate;
    case 4:
      return integerLgt;
    // Indices beyond the five columns yield null.
    default:
      return null;
    }
  }
}
