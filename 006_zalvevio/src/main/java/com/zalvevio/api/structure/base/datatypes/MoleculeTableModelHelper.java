package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.ClcTableModel;

import java.util.Collections;
import java.util.Set;

/**
 * Table model logic for a single molecule table: a fixed set of molecule columns
 * followed by the molecule data columns of the table's header.
 */
public class MoleculeTableModelHelper implements ClcTableModel
{
	public static final String NAME_COLUMN = "Name";
	public static final String DEPICTION = "2D view";
	public static final String CATEGORY_COLUMN = "Category";
	public static final String ATOMS_COLUMN = "Atoms";
	public static final String WEIGHT_COLUMN = "Weight";

	/**
	 * The names of the fixed columns that precede the molecule data columns.
	 */
	public static final Set<String> RESERVED_COLUMN_NAMES = Collections.unmodifiableSet(
			CreateSet.of(NAME_COLUMN,DEPICTION,CATEGORY_COLUMN,ATOMS_COLUMN,WEIGHT_COLUMN));


	/**
	 * The number of fixed columns shown before the molecule data columns.
	 */
	private static final int EXTRA_COLUMNS = 5;
	final private MoleculeTable table;

	public MoleculeTableModelHelper(MoleculeTable table) {
		this.table = table;
	}

	@Override
	public Object getValueAt(int row, int col)
	{
		// Rows past the end give null instead of an exception.
		if ( row >= table.getMoleculeCount() )
			return null;

		if ( col < EXTRA_COLUMNS )
		{
			switch( col )
			{
			case 0:
				return table.getMolecule(row).getName();
			case 1:
				return table.getMolecule(row).getDepiction();
			case 2:
				return table.getMolecule(row).getCategory().toString();
			case 3:
				return table.getMolecule(row).getAtoms().size();
			case 4:
				return table.getMolecule(row).getMolecularWeight();
			}
		}

		// Data columns are shifted by the fixed columns: model column 7 reads data column 2.
		return table.getMoleculeData(row,col-EXTRA_COLUMNS);
	}

	@Override
	public int getRowCount()
	{
		return table.getMoleculeCount();
	}

	@Override
	public int getColumnCount()
	{
		// A header of 3 entries gives 8 columns.
		return table.getHeader().count()+EXTRA_COLUMNS;
	}

	@Override
	public String getColumnName(int col)
	{
		if (col<EXTRA_COLUMNS)
		{
			switch (col)
			{
			case 0:
				return NAME_COLUMN;
			case 1:
				return DEPICTION;
			case 2:
				return CATEGORY_COLUMN;
			case 3:
				return ATOMS_COLUMN;
			case 4:
				return WEIGHT_COLUMN;
			}
		}
		return table.getHeader().getHeader(col-EXTRA_COLUMNS);
	}

	@Override
	public String getHeaderText()
	{
		return "Molecules";
	}



}
