package com.zalvevio.api.clc.print;

import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ColorChoice;
import com.zalvevio.api.clc.datatypes.report.TableCellColorProvider;
import com.zalvevio.api.clc.datatypes.report.TableCellColorProviderImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits wide tables into column slices that fit a page. With the header option, the first column
 * is repeated at the left of every slice.
 */
public class TablePrintFormatter {


	/**
	 * Splits up the table model, if there are too many columns.
	 * 
	 * @param crtm
	 * @param skipHeader
	 * @param width
	 * @return The sub tables
	 */
	public static ClcReportTableModel[] split(ClcReportTableModel crtm,
			boolean skipHeader, int width) {

		int skip = skipHeader ? 1 : 0;

		// width must be greater than skip. For example, 10 columns with skip 1 and width 4 give
		// ceil(9 / 3) = 3 sub tables, each holding column 0 plus three others.
		int numTables = (int) Math
				.ceil((1.0 * (crtm.getColumnCount() - skip)) / (width - skip));

		// Should the header of the table be copied for all sub tables?
		boolean createTableHeaders = false;
		for (int i = 0; i < crtm.getColumnCount(); i++) {
			if (!crtm.getColumnName(i).equals("")) {
				createTableHeaders = true;
				break;
			}
		}

		ClcReportTableModel[] tables = new ClcReportTableModel[numTables];

		int colStart = skip;

		for (int p = 0; p < tables.length; p++) {
			int colEnd = Math.min(colStart + (width - skip),
					crtm.getColumnCount());

			String[] colNames = createTableHeaders ? new String[(skip + (colEnd - colStart))]
					: new String[0];
			if (skip == 1) {
				colNames[0] = crtm.getColumnName(0);
			}

			for (int i = colStart; i < colEnd; i++) {
				colNames[i - colStart + skip] = crtm.getColumnName(i);
			}

			String[][] tableCells = getSubTable(crtm.getTable(), colStart,
					colEnd, skip);

			TableCellColorProviderImpl.TableCellColorProviderBuilder tbl = TableCellColorProvider
					.createBuilder();

			if (skip == 1) {
				for (int r = 0; r < crtm.getRowCount(); r++) {
					ColorChoice c = crtm.getBackgroundColor(r, 0);
					if (!c.isNoColorChosen()) {
						tbl.cellWithColor(r, 0, c.getColor());
					}
				}
			}

			// Colours keep their row, while source column c moves to column c - colStart + skip in
			// the sub table.
			for (int r = 0; r < crtm.getRowCount(); r++) {
				for (int c = colStart; c < colEnd; c++) {
					ColorChoice bg = crtm.getBackgroundColor(r, c);
					if (!bg.isNoColorChosen()) {
						tbl.cellWithColor(r, c - colStart + skip, bg.getColor());
					}
				}
			}

			tables[p] = new ClcReportTableModel(colNames, tableCells,
					tbl.build());
			// The next slice starts where this one ended, so every column after the skipped one
			// appears in exactly one sub table.
			colStart = colEnd;
		}
		return tables;
	}

	/**
	 * Splits up the table, if there are too many columns.
	 * 
	 * @param table
	 * @param columnCut
	 * @param skipHeader
	 * @return The sub tables
	 */
	public static List<String[][]> partitionTable(final String[][] table,
			final int columnCut, boolean skipHeader) {

		int skip = skipHeader ? 1 : 0;

		// The first row fixes the column count, so the table must have at least one row and every
		// row must be at least this long.
		int columnCount = table[0].length;

		int numTables = (int) Math
				.ceil((1.0 * (columnCount - skip)) / (columnCut - skip));

		List<String[][]> ret = new ArrayList<String[][]>(numTables);

		int colStart = skip;
		for (int p = 0; p < numTables; p++) {
			int colEnd = Math.min(colStart + (columnCut - skip), columnCount);

			ret.add(getSubTable(table, colStart, colEnd, skip));

			colStart = colEnd;
		}
		return ret;
	}

	/**
	 * @param table
	 * @param colStart
	 * @param colEnd
	 * @param skip
	 * @return The sub table [row][col], where col is in the interval
	 *         [colStart,colEnd[ The first column in the table is copied
	 *         over in front when skip is 1
	 */
	private static String[][] getSubTable(final String[][] table,
			int colStart, int colEnd, int skip) {

		String[][] ret = new String[table.length][skip + (colEnd - colStart)];
		if (skip == 1) {
			for (int i = 0; i < table.length; i++) {
				ret[i][0] = table[i][0];
			}
		}

		for (int i = 0; i < table.length; i++) {
			for (int j = colStart; j < colEnd; j++) {
				ret[i][j - colStart + skip] = table[i][j];
			}
		}
		return ret;

	}
}
