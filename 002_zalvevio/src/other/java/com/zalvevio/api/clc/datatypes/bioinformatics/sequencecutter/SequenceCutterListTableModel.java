/*
 * Backs a Swing table of restriction-site cutters, with one row per SequenceCutter and nine fixed
 * columns. getValueAt turns each cutter into cell text, while getDescription and getToolTip supply
 * help per cell and per column. getCellActionGroup offers one action, built around this model, for
 * selected rows. Rows change through addCutter, removeCutter and setCutters, and each of these
 * fires a table event. rowsSelected and getSelectedRows only hold the last selection handed in.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.plugins.actions.CreateCutterListFromSelectionAction;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;

public class SequenceCutterListTableModel extends RepaintableTableModel implements CutterListTableModel
{
	private static final long serialVersionUID = 6294622469868089781L;
	/**
	 * Row data in display order. The list constructor copies its argument, but setCutters and
	 * getAllCutters share the reference with the caller.
	 */
	private List<SequenceCutter> cutters;
	private final String[]       columnNames = { "Name", "Recognition sequence", "Length",
			"Overhang", "Suppliers", "Methylation sensitivity", "Recognizes palindrome",
			"Star activity", "Popularity" };
	private int[]                selectedRows;
	private SequenceCutterList	 seqcutterobj;

	public SequenceCutterListTableModel(List<SequenceCutter> cutters, SequenceCutterList seqcutterobj)
	{
		// A null list leaves the field unassigned, unlike the no-argument constructor, which
		// starts with an empty list.
		if (cutters != null)
		{
			this.cutters = new ArrayList<SequenceCutter>(cutters);
		}
		this.seqcutterobj = seqcutterobj;
	}

	public SequenceCutterList getSequenceCutterObject()
	{
		return seqcutterobj;
	}

	@Override
	public ActionGroup getCellActionGroup(int row, int col, int[] rows, JTable table, MouseEvent evt)
	{
		// Any non-empty selection gets a group holding one action, which is built with this model
		// and initialized against the shared workbench. An empty selection returns null.
		if (rows.length >= 1)
		{
			final CreateCutterListFromSelectionAction createCutterListFromSelectionAction = new CreateCutterListFromSelectionAction(this);
			createCutterListFromSelectionAction.init(WorkbenchManager
					.getSharedInstance());
			final ActionGroup actionGroup = new ActionGroup(WorkbenchManager.getSharedInstance(), "", "", ActionGroup.AREATYPE, null);
			actionGroup.addAction(createCutterListFromSelectionAction);
			return actionGroup;
		}
		return null;
	}

	public SequenceCutterListTableModel()
	{
		cutters = new ArrayList<SequenceCutter>();
	}

	public int getColumnCount()
	{
		return columnNames.length;
	}

	public String getHeaderText()
	{
		return "Table of restriction enzymes";
	}

	@Override
	public String getDescription(int row, int column)
	{
		SequenceCutter cutter;
		List<String> suppliers;
		StringBuilder descriptionBuilder;
		// Only the Suppliers and Star activity cases read the row's cutter. The other columns
		// return the same text for every row, and unknown columns give null.
		switch (column)
		{
		case 0:
			return "Name of the enzyme";
		case 1:
			return "The DNA pattern recognized by the enzyme";
		case 2:
			return "The restriction site length";
		case 3:
			return "The overhang type produced after cutting";
		case 4:
			cutter = getCutter(row);
			suppliers = cutter.getSuppliers();
			// Suppliers are joined as HTML lines with no trailing break, so [A, B] becomes
			// <html>A<br>B</html> and an empty list gives <html></html>.
			descriptionBuilder = new StringBuilder("<html>");
			for (int i = 0; i < suppliers.size(); i++)
			{
				if (i == suppliers.size() - 1)
				{
					descriptionBuilder.append(suppliers.get(i));
				}
				else
				{
					descriptionBuilder.append(suppliers.get(i)).append("<br>");
				}
			}
			descriptionBuilder.append("</html>");
			return descriptionBuilder.toString();
		case 5:
			return "Type of methylation which inhibits cutting";
		case 6:
			return "Is the recognition sequence a palindrome?";
		case 7:
			cutter = getCutter(row);
			return "References: " + cutter.getStarActivityReferences();
		case 8:
			return "Index of the number of references to this enzyme";
		default:
			return null;
		}
	}

	@Override
	public String getToolTip(int column)
	{
		switch (column)
		{
		case 0:
			return "Name of the Enzyme";
		case 1:
			return "The DNA pattern recognized by the enzyme";
		case 2:
			return "The restriction site length";
		case 3:
			return "The overhang type produced after cutting";
		case 4:
			return "Commercial suppliers of the enzyme";
		case 5:
			return "Type of methylation which inhibits cutting";
		case 6:
			return "Is the recognition sequence a palindrome?";
		case 7:
			return "Does it provide star activity?";
		case 8:
			return "Index of the number of references to this enzyme";
		default:
			return super.getToolTip(column);
		}
	}

	public String getColumnName(int column)
	{
		return columnNames[column];
	}

	public int getRowCount()
	{
		return cutters.size();
	}

	public void addCutter(SequenceCutter cutter)
	{
		// Only add cutters with different names.
		boolean doAdd = true;
		// Linear scan by exact name. A cutter whose name is already present is dropped, and no
		// event fires.
		for (SequenceCutter sc : cutters)
		{
			if (cutter.getName().equals(sc.getName()))
			{
				doAdd = false;
				break;
			}
		}
		if (doAdd)
		{
			cutters.add(cutter);
			// New rows are always appended, so the inserted range is just the last index: 3 to 3
			// when the table held three rows.
			fireTableRowsInserted(cutters.size() - 1, cutters.size() - 1);
		}
	}

	public void rowsSelected(int[] rows)
	{
		selectedRows = rows;
	}

	public int[] getSelectedRows()
	{
		return selectedRows;
	}

	public void removeCutter(int[] rows)
	{
		// Sorts the caller's array in place so that a single pass can merge it against the row
		// indices.
		Arrays.sort(rows);
		List<SequenceCutter> result = new ArrayList<SequenceCutter>();
		int i = 0;
		// i points at the next index to drop. A row is kept when the indices are used up or it
		// lies below rows[i]; otherwise i advances and the row is skipped. With rows {1, 3} and
		// five cutters, rows 0, 2 and 4 survive.
		for (int j = 0, n = cutters.size(); j < n; ++j)
		{
			if (i == rows.length || j < rows[i])
			{
				result.add(cutters.get(j));
			}
			else if (i < rows.length && rows[i] <= j)
			{
				++i;
			}
		}
		// Replaces the list and fires a full data change, since scattered rows may go at once.
		cutters = result;
		fireTableDataChanged();
	}

	public SequenceCutter getCutter(int index)
	{
		return cutters.get(index);
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		SequenceCutter sc = cutters.get(rowIndex);
		switch (columnIndex)
		{
		case 0:
			return sc.getName();
		case 1:
			return sc.getPattern();
		case 2:
			return sc.getPattern().length();
		case 3:
			// The overhang is appended after " - " only when it is non-empty; otherwise the type
			// alone is shown.
			if (sc.getOverhang().length() > 0)
			{
				return sc.getOverhangType() + " - " + sc.getOverhang();
			}
			else
			{
				return sc.getOverhangType();
			}
		case 4:
			return sc.getSuppliersAsString();
		case 5:
			return sc.getMethylationDescription();
		case 6:
			if (sc.isPalindromic())
			{
				return "Yes";
			}
			else
			{
				return "No";
			}
		case 7:
			return sc.getStarActivity();
		case 8:
			return StringTools.createStringOf(sc.getPopularity(), '*');
		default:
			return "Not available";
		}

	}

	@Override
	public List<SequenceCutter> getAllCutters()
	{
		return cutters;
	}

	@Override
	public void setCutters(List<SequenceCutter> cutters)
	{
		// Adopts the given list directly, without copying, before notifying listeners.
		this.cutters = cutters;
		fireTableDataChanged();
	}
}
