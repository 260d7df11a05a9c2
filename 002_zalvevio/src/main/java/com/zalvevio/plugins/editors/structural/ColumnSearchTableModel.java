/*
 * Filters the rows of a wrapped table model to those whose cell text contains a search string,
 * optionally limited to one column chosen in a combo box. The combo box lists "All" followed by
 * every column name, so a selected index minus one is a column index, and changing the selection
 * calls the inherited searchAgain. search trims and lower-cases the string, then supplies a
 * mapping strategy that puts each matching row index into the target once, reporting progress per
 * row and stopping when the inherited abort flag is set.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.plugins.editors.table.SearchTableModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.table.TableModel;

class ColumnSearchTableModel extends SearchTableModel {

	private static final long serialVersionUID = 1L;
	/**
	 * Field initializers run after super(orgTableModel) returns, which is when createColumnFilter
	 * reads orgTableModel to fill the combo box.
	 */
	private final JComboBox<String> columnFilter = createColumnFilter();

	public ColumnSearchTableModel(TableModel orgTableModel) {
		super(orgTableModel);
		columnFilter.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				searchAgain();
			}
		});
	}

	private JComboBox<String> createColumnFilter() {
		// One extra slot holds "All" at index 0, so three columns give {"All", c0, c1, c2}.
		String[] columnNames = new String[orgTableModel.getColumnCount() + 1];
		columnNames[0] = "All";
		for (int j = 0; j < orgTableModel.getColumnCount(); j++) {
			columnNames[j + 1] = orgTableModel.getColumnName(j);
		}
		return new JComboBox<String>(columnNames);
	}

	public final JComboBox<String> getColumnFilter() {
		return columnFilter;
	}

	public void search(final String searchString) {
		// A call made while the inherited searchInProgress flag is set is ignored rather than
		// queued.
		if (searchInProgress) {
			return;
		}
		// A null, empty or whitespace-only string clears the current search and calls reset
		// instead of searching.
		if (searchString == null || searchString.trim().length() == 0) {
			currentSearchString = null;
			reset();
		} else {
			// Only the cell text still needs lower-casing, which makes the substring match
			// case-insensitive.
			currentSearchString = searchString.trim().toLowerCase();
			search(new MappingStrategy() {
				@Override
				public void createMapping(Activity activity, Target<Integer> target) {
					int numRows = orgTableModel.getRowCount();
					// Read once per mapping run, so changing the combo box mid-search does not
					// affect the rows already scanned.
					final int selectedColumnFilter = columnFilter.getSelectedIndex();
					for (int row = 0; row < numRows; row++) {
						// index 0 of the column filter means "All" columns
						participateList:
						for (int column = 0; column < orgTableModel.getColumnCount(); column++) {
							// With "All" (index 0) every column is tested; with index 2, only
							// column 1 is tested.
							if (selectedColumnFilter > 0 && selectedColumnFilter != column + 1) {
								continue;
							}
							Object val = orgTableModel.getValueAt(row, column);
							String string = "";
							// Icon cells never match; a null cell becomes "", which cannot contain
							// the non-empty search string.
							if (val instanceof Icon) {
								continue;
							} else {
								string = val == null ? "" : val.toString();
							}
							if (string.toLowerCase().indexOf(currentSearchString) != -1) {
								// The labelled break leaves the column loop after the first hit,
								// so each row is put at most once.
								target.put(row);
								break participateList;
							}
						}
						// Progress is row/numRows before the increment, so with 4 rows it reports
						// 0, 0.25, 0.5 and 0.75.
						activity.setProgress(((double) row) / ((double) numRows));
						if (abort) {
							break;
						}
					}
				}
			});
		}
	}
}
