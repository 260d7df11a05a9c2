/*
 * Filters a wrapped table model's rows by a case-insensitive substring match, either across all
 * columns or in the single column chosen in a combo box. The combo box is built from the column
 * names at construction, and changing its selection reruns the current search. Matching runs
 * inside a mapping strategy passed to the inherited search, which collects matching row indexes,
 * reports progress per row and stops when the abort flag is set.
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

/**
 * A SearchTableModel handling searches in the contents of a clc list
 * 
 * 
 */
class FeatureSearchTableModel extends SearchTableModel {

	private static final long serialVersionUID = 1L;
	/**
	 * Index 0 means all columns; index k selects column k-1 of the wrapped model.
	 */
	private final JComboBox<String> columnBox;

	public FeatureSearchTableModel(TableModel m) {
		super(m);
		columnBox = createColumnBox();
		// Changing the column selection reruns the last search against the newly chosen column.
		columnBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				searchAgain();
			}
		});
	}

	/**
	 * @return combo box with a value for each column in the table
	 */
	private JComboBox<String> createColumnBox() {
		// One extra slot for "All": a 3-column table gives 4 entries.
		String[] columnNames = new String[1+orgTableModel.getColumnCount()];
		columnNames[0] = "All";
		for (int i = 0; i < orgTableModel.getColumnCount(); i++) {
			columnNames[1+i] = orgTableModel.getColumnName(i);
		}
		return new JComboBox<String>(columnNames);
	}

	public final JComboBox<String> getColumnBox() {
		return columnBox;
	}

	/**
	 * search in the column selected in the column box, or in all columns
	 */
	@Override
	public void search(String searchString) {

		// A new search is ignored while one is still running.
		if(searchInProgress) {
			return;
		}
		
		// A null or blank string clears the filter and resets the model.
		if(searchString == null || searchString.trim().length() == 0) {
			currentSearchString = null;
			reset();
			return;
		}
		
		// Trimmed and lowercased once; cells are lowercased per comparison, so matching ignores
		// case.
		currentSearchString = searchString.trim().toLowerCase();
		
		MappingStrategy s = new MappingStrategy() {
			@Override
			public void createMapping(Activity activity,Target<Integer> target) {
				int rowCount = orgTableModel.getRowCount();
				int selectedCol = columnBox.getSelectedIndex();
				for (int i = 0; i < rowCount; ++i) {
					for (int j = 0; j < orgTableModel.getColumnCount(); ++j) {
						// With a column chosen, every other column is skipped: selection 2 checks
						// only column index 1.
						if(selectedCol > 0) {
							if(selectedCol != j+1) {
								continue;
							}
						}
						Object valueAt = orgTableModel.getValueAt(i, j);
						// Icon cells hold no searchable text and are skipped.
						if(valueAt instanceof Icon) {
							continue;
						}
						String cellStr = valueAt == null ? "" : valueAt.toString();
						if (cellStr.toLowerCase().indexOf(currentSearchString) != -1) {
							// A row is put at most once; the break stops checking its remaining
							// columns.
							target.put(i);
							break;
						}
					}
					// Progress is the fraction of rows done, e.g. row 50 of 200 gives 0.25. With
					// zero rows the loop never runs, so no division occurs.
					activity.setProgress((double)i/rowCount);
					if(abort) {
						return;
					}
				}
			}
		};
		search(s);
	}

}
