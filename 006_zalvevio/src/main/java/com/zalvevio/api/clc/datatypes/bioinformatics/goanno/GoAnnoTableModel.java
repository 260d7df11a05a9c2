/*
 * Shows GO annotation rows as a seven-column table of strings, one inner list per row and one
 * string per column. The last two columns hold links: clicking a cell there opens the quoted URL
 * in a browser, and the cell description shows that URL. writeReplace and restoreState persist the
 * rows together with the column names.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.goanno;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.goanno.GoAnnoTableModelValue;

import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.util.List;

import org.slf4j.Logger;

public class GoAnnoTableModel extends RepaintableTableModel implements Replaceable {

	private final static Logger			LOGGER				= ClcLogger.getLogger(ClcLogger.UserInterface,
			"GoAnnoTableModel");

	/**
	 * Row data, indexed first by row, then by column. Null after the no-argument constructor, so
	 * row access requires the list constructor or restoreState first.
	 */
	private List<List<String>>	goCategories			= null;
	/**
	 * Its length sets getColumnCount. restoreState replaces it with the stored names.
	 */
	private String[]					columNames			= { "Category", "Ontology Type", "Description", "DB",
			"Probability (%)", "AmiGO Link", "EBI QuickGO Link" };

	public GoAnnoTableModel() {

	}

	public GoAnnoTableModel(List<List<String>> gc) {
		goCategories = gc;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		GoAnnoTableModelValue gatmv = (GoAnnoTableModelValue) value;
		goCategories = (List<List<String>>) gatmv.goCategories;
		columNames = gatmv.colNames;

	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		GoAnnoTableModelValue gatmv = new GoAnnoTableModelValue();
		gatmv.goCategories = goCategories;
		gatmv.colNames = columNames;

		return gatmv;
	}

	@Override
	public String getHeaderText() {
		return "GO Annotation table";
	}

	@Override
	public int getColumnCount() {
		return columNames.length;
	}

	@Override
	public String getColumnName(int col) {
		return columNames[col];
	}

	@Override
	public int getRowCount() {
		return goCategories.size();
	}

	@Override
	public void cellClicked(int row, int col, int[] selectedRows, MouseEvent event) {
		List<String> rowList = goCategories.get(row);
		// The link columns hold the URL between single quotes
		if (col == 5 || col == 6) {
			try {
				// Takes the text between the first and second single quote. For a cell x'y'z,
				// split gives x, y, z, and element 1, y, is opened.
				BrowserLauncher.openURL(rowList.get(col).split("'")[1]);
			} catch (IOException ioe) {
				LOGGER.error("", ioe);
			}
		}
	}

	@Override
	public String getToolTip(int colIndex) {
		String desc = "";
		switch (colIndex) {
		case 0:
			desc = "The identifier number of the GO category";
			break;
		case 1:
			desc = "The ontology type of the category";
			break;
		case 2:
			desc = "Short description of the category";
			break;
		case 3:
			desc = "If the category is annotated in UniProt for at least one homolog";
			break;
		case 4:
			desc = "Probability that the category is present at the query protein";
			break;
		case 5:
			desc = "Click to be redirected to the category's reference in the AmiGO browser";
			break;
		case 6:
			desc = "Click to be redirected to the category's reference in the EBI QuickGo browser";
			break;
		}
		return desc;
	}

	@Override
	public String getDescription(int row, int col) {
		String tooltip = "";
		switch (col) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			tooltip = getValueAt(row, col).toString();
			break;
		case 5:
			List<String> rowList = goCategories.get(row);
			tooltip = rowList.get(col).split("'")[1];
			break;
		case 6:
			List<String> rowList2 = goCategories.get(row);
			tooltip = rowList2.get(col).split("'")[1];
			break;
		default:
		}
		return tooltip;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		List<String> row = goCategories.get(rowIndex);
		return row.get(columnIndex);
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Every column is reported as String, matching the List<String> rows.
		return String.class;
	}

}
