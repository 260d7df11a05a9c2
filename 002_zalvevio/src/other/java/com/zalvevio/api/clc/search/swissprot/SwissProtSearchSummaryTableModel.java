/*
 * Shows Swiss-Prot search results as a six-column table, with one row per summary in the list held
 * by the superclass. getValueAt casts each row's summary to SwissProtSummary and picks the field
 * for the column.
 */
package com.zalvevio.api.clc.search.swissprot;

import com.zalvevio.api.clc.search.SeqDbSummary;
import com.zalvevio.api.clc.search.SummaryTableModel;

import java.util.List;

/**
 * Contains a summary table of the search result of swissprot. 
 */
public class SwissProtSearchSummaryTableModel extends SummaryTableModel {

	private static final long serialVersionUID = 979957833710607722L;
	/**
	 * Must stay the same length and order as the getColumnSizes array, because column indexes
	 * index both.
	 */
	String[] columnNames = {"Hit", "Accession", "Name", "Description", "Organism", "Length"};


	public SwissProtSearchSummaryTableModel(List<SeqDbSummary> summaries) {
		super(summaries);
	}

	@Override
	public int[] getColumnSizes() {
		return new int[] {1, 2, 2, 5, 2, 1};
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
	public Object getValueAt(int row, int col) {
		Object result = null;
		// Parsed on every call, for every column; an empty, null or non-numeric length shows as
		// -1.
		String val = ((SwissProtSummary) summaries.get(row)).length;
		Integer intVal = new Integer(-1);
		try{
			if(val != null && val.length()>0) {
				intVal = Integer.valueOf(val);
			}
		} catch (NumberFormatException e) {
			// keep -1 for lengths that are not numbers
		}
		// A column outside 0 to 5 returns null.
		switch (col) {
		case 0:
			result = ((SwissProtSummary) summaries.get(row)).arrivalOrder;
			break;
		case 1:
			result = ((SwissProtSummary) summaries.get(row)).accession;
			break;
		case 2:
			result = ((SwissProtSummary) summaries.get(row)).name;
			break;
		case 3:
			result = ((SwissProtSummary) summaries.get(row)).definition;
			break;
		case 4:
			result = ((SwissProtSummary) summaries.get(row)).organism;
			break;
		case 5:
			result = intVal;
			break;
		}
		return result;
	}	

}
