/*
 * Shows a list of BLAST results as a table of summary values, such as the HSP count, the lowest
 * e-value, and the hits holding the best identity, positive, length and bit-score HSPs. Values,
 * row and column counts and column names come from a wrapped BlastOutputListBaseTableModel. That
 * model is built either from a BlastOutputList directly or from a plain list of BlastOutput
 * objects gathered into a new BlastOutputList. Column classes and tool tips come instead from the
 * static COLUMN_INFO list. It is matched to the wrapped model's columns only by position, so
 * reordering either side shifts tips and classes onto the wrong columns.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.blast.table;

import com.zalvevio.api.clc.algorithms.blast3.BlastOutputListBaseTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutputList;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BlastOutputListTableModel extends RepaintableTableModel {
	private static final long serialVersionUID = 5597406589437783402L;

	private final BlastOutputListBaseTableModel tableModel;

	public BlastOutputListTableModel(BlastOutputList blastOutputList) {
		tableModel = new BlastOutputListBaseTableModel(blastOutputList);		
	}
	
	/**
	 * Built once when the class loads, before any instance exists, so every method can rely on it.
	 * Its 17 entries are looked up by column number.
	 */
	private static final List<BlastColumnInfo> COLUMN_INFO = getColumnInfo();
	
	private static List<BlastColumnInfo> getColumnInfo() {
		List<BlastColumnInfo> columns = new ArrayList<BlastColumnInfo>();
		columns.add(new BlastColumnInfo("The query sequence used in the BLAST search", String.class));
		columns.add(new BlastColumnInfo("The number of HSPs found during the BLAST search", Integer.class));
		columns.add(new BlastColumnInfo("The lowest e-value of the BLAST search", Double.class));
		columns.add(new BlastColumnInfo("The accession number of the hit containing the HSP with lowest e-value", String.class));		
		columns.add(new BlastColumnInfo("The description of the hit containing the HSP with the lowest e-value", String.class));
		columns.add(new BlastColumnInfo("The greatest identity percentage", Double.class));
		columns.add(new BlastColumnInfo("The accession number of the hit container the HSP with the greatest identity percentage", String.class));		
		columns.add(new BlastColumnInfo("The description of the hit containing the HSP with the greatest identity percentage", String.class));
		columns.add(new BlastColumnInfo("The greatest positive percentage", Double.class));
		columns.add(new BlastColumnInfo("The accession number of the hit containing the HSP with the greatest positive percentage", String.class));
		columns.add(new BlastColumnInfo("The description of the hit containing the HSP with the greatest positive percentage", String.class));
		columns.add(new BlastColumnInfo("The greatest HSP length", Integer.class));
		columns.add(new BlastColumnInfo("The acession number of the hit container the HSP with the greatest length", String.class));		
		columns.add(new BlastColumnInfo("The description of the hit containing the HSP with the greatest length", String.class));
		columns.add(new BlastColumnInfo("The hit containing the HSP with the greatest bit score", Double.class));
		columns.add(new BlastColumnInfo("The accession number of the hit containing the HSP with the greatest bit score", String.class));		
		columns.add(new BlastColumnInfo("The description of the hit containing the HSP with the greatest bit score", String.class));
		return columns;		
	}
	
	public BlastOutputListTableModel(List<BlastOutput> blastOuputs) {
		//Collect a copy of each BlastOutput in one BlastOutputList.
		BlastOutputList blastOutputList = new BlastOutputList();
		// Each created object is added through its own one-element list, so outputs enter
		// blastOutputList in input order. An empty input list leaves blastOutputList empty.
		for (BlastOutput blastOutputElement : blastOuputs) {			
			List<BlastOutput> list = new ArrayList<BlastOutput>();
			list.add((BlastOutput) blastOutputElement.createObject());
			blastOutputList.addBlastOutputs(list);
		}		
		tableModel = new BlastOutputListBaseTableModel(blastOutputList);
		
	}
	
	@Override
	public Class<?> getColumnClass(int index) {
		// Columns past the 17 described entries fall back to Object.class here, and to an empty
		// string in getToolTip.
		if (index<COLUMN_INFO.size())
			return COLUMN_INFO.get(index).getColumnClass();
		else
			return Object.class;
	}
	
	@Override
	public String getToolTip(int column) {
		if (column<COLUMN_INFO.size())
			return COLUMN_INFO.get(column).getToolTip();
		else
			return "";
	}
	
	public boolean[] getDefaultColumns() {
		boolean[] defaultColumns = new boolean[getColumnCount()];
		// Only columns 0 - 3 are shown by default
		Arrays.fill(defaultColumns, false);
		// Writes indexes 0 to 3, so the wrapped model must report at least four columns.
		defaultColumns[0] = true;
		defaultColumns[1] = true;
		defaultColumns[2] = true;
		defaultColumns[3] = true;
		
		return defaultColumns;
	}	

	@Override
	public String getDescription(int row, int column) {
		Object valueAt = getValueAt(row, column);
		// A missing cell value gives an empty description rather than the text "null".
		if (valueAt==null)
			return "";
		else
			return valueAt.toString();
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return tableModel.getValueAt(rowIndex, columnIndex);
	}
	
	@Override
	public int getRowCount() {
		return tableModel.getRowCount();
	}
	
	@Override
	public int getColumnCount() {
		return tableModel.getColumnCount();
	}
	
	@Override
	public String getColumnName(int column) {
		return tableModel.getColumnName(column);
	}
	
	/**
	 * Pairs a column's tool-tip text with the class reported for that column. Both fields are
	 * final, so an entry never changes after construction.
	 */
	private static class BlastColumnInfo {
		private final String toolTip;
		private final Class<?> klass;
		protected BlastColumnInfo(String toolTip, Class<?> klass) {
			super();
			this.toolTip = toolTip;
			this.klass = klass;
		}

		protected String getToolTip() {
			return toolTip;
		}

		protected Class<?> getColumnClass() {
			return klass;
		}
				
	}
	

}
