/*
 * Wraps the base profiles table model, forwarding all data and header calls to it and supplying
 * only the column classes itself.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.mlst.table;

import com.zalvevio.api.clc.datatypes.bioinformatics.mlst.Profile;
import com.zalvevio.api.clc.datatypes.bioinformatics.mlst.SchemeProfilesBaseTableModel;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

public class SchemeProfilesTableModel extends RepaintableTableModel {
	private static final long serialVersionUID = 3185891946828829575L;

	private final SchemeProfilesBaseTableModel baseModel;
	private final int geneCount;

	public SchemeProfilesTableModel(Profile profile, int geneCount) {
		// The gene count goes to the base model and is also kept here for the column-class rule.
		baseModel = new SchemeProfilesBaseTableModel(profile, geneCount);
		this.geneCount = geneCount;
	}

	@Override
	public int getColumnCount() {
		return baseModel.getColumnCount();
	}

	@Override
	public int getRowCount() {
		return baseModel.getRowCount();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return baseModel.getValueAt(rowIndex, columnIndex);
	}

	@Override
	public String getColumnName(int column) {
		return baseModel.getColumnName(column);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Class getColumnClass(int columnIndex) {
		// Columns 0 through geneCount inclusive are Integer and the rest are String. With
		// geneCount 7, columns 0 to 7 are Integer and column 8 onward is String.
		for (int i = 0; i <= geneCount; i++) {
			if (columnIndex == i) {
				return Integer.class;
			}
		}
		return String.class;
	}

	@Override
	public String getHeaderText() {
		return baseModel.getHeaderText();
	}
}
