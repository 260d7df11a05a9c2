/*
 * Exposes a molecule table as a ClcTableModel by forwarding each value, count and name query
 * unchanged to one MoleculeTableModelHelper built around that table.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.free.datatypes.ClcTableModel;

/**
 * A table model for a molecule table that delegates all calls to a
 * MoleculeTableModelHelper.
 */
class MoleculeTableModel implements ClcTableModel
{
	final private MoleculeTableModelHelper helper;

	public MoleculeTableModel(MoleculeTable table) {
		// The helper keeps only the table reference and asks it on every call, so counts and
		// values follow later changes to the table.
		helper = new MoleculeTableModelHelper(table);
	}

	@Override
	public Object getValueAt(int row, int col)
	{
		return helper.getValueAt(row, col);
	}

	@Override
	public int getRowCount()
	{
		return helper.getRowCount();
	}

	@Override
	public int getColumnCount()
	{
		return helper.getColumnCount();
	}

	@Override
	public String getColumnName(int col)
	{
		return helper.getColumnName(col);
	}

	@Override
	public String getHeaderText()
	{
		return helper.getHeaderText();
	}



}
