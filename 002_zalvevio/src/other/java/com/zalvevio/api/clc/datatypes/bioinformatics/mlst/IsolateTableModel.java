/*
 * Presents an IsolateClcObjectsList as a three-column table of strings: gene name, name of the
 * assigned sequence, and allele type. Table rows are zero-based, while gene names and elements are
 * read from the list at row+1.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.mlst;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

public class IsolateTableModel extends RepaintableTableModel {

	private static final long serialVersionUID = -2724666204442024222L;
	private final IsolateClcObjectsList list;
	private String[] columnNames = new String[]{"Gene", "Assigned sequence(s)", "Allele type"};

	public IsolateTableModel(IsolateClcObjectsList list) {
		this.list = list;
	}
	@Override
	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}

	@Override
	public Class<?> getColumnClass(int j) {
		return String.class;
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public int getRowCount() {
		return list.getGeneCount();
	}

	/**
	 * Null values, such as those for columns beyond 2, are shown as an empty string.
	 */
	@Override
	public String getDescription(int row, int column) {
		final Object value = getValueAt(row, column);
		if (value != null) {
			return value.toString();
		}
		return "";
	}

	@Override
	public Object getValueAt(int row, int column) {

		switch (column){
			case 0:
				return list.getGeneName(row+1);
			case 1:
				// Out-of-range positions also yield null from getElementAt and are shown as "Data
				// not assigned".
				final ClcObject sequence = list.getElementAt(row+1);
				if( sequence == null) {
					return "Data not assigned";
				}
				return sequence.getName();
			case 2:
				// The allele type is looked up by gene name. A negative value is turned into its
				// label, and valueOf throws for codes outside -1..-4.
				final Integer alleleNumber = list.alleleType.get(list.getGeneName(row+1));
				if (alleleNumber != null) {
					if (alleleNumber < 0) {
						return AlleleProfile.NotMatchedSequence.valueOf(alleleNumber).getStringToUser();
					} else {
						return alleleNumber.toString();
					}
				} else {
					return "Data not assigned";
				}
			default:
				return null;
		}

	}

	@Override
	public String getHeaderText() {
		return "Isolate content";
	}
}
